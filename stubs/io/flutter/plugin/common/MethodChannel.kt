/*
 * Stand-in for Flutter's MethodChannel (no registry here serves Flutter): with no Dart side,
 * invokeMethod records each call in calls, in order, so the Dart side's view can be read.
 */
package io.flutter.plugin.common

class MethodChannel(val name: String) {
    interface Result {
        fun success(result: Any?)
    }

    val calls = mutableListOf<Pair<String, Any?>>()

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        calls += method to arguments
    }
}
