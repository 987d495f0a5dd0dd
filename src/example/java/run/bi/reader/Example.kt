/*
 * Runs the push flow end to end under Robolectric. An open event is delivered before any channel
 * exists and is read back with takePending. A recording MethodChannel is then attached, the device
 * id is awaited, and status and a parsed ext map are printed. Finally an open and a shown event
 * are delivered, and what reached Dart is printed from channel.calls. The main looper is idled
 * after each step so posted work runs before anything is printed.
 */
package run.bi.reader

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter host under Robolectric, which has started App (and so EmasPush.init). */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val main = shadowOf(Looper.getMainLooper())
        EmasPush.deliverOpen(mapOf("payload" to "book/42", "kind" to "open"))
        main.idle()
        println("open before the channel, takePending: ${EmasPush.takePending()}")
        val channel = MethodChannel("run.bi.reader/push")
        EmasPush.channel = channel
        EmasPush.awaitDeviceId(5000) { println("device id: $it") }
        main.idleFor(Duration.ofSeconds(1))
        println("status: ${EmasPush.status(RuntimeEnvironment.getApplication())}")
        // The tests expect the number to come back as text, so n becomes "3".
        val ext = EmasPush.extFromJson("""{"payload":"book/7","kind":"chapter","n":3}""")
        println("extFromJson: $ext")
        EmasPush.deliverOpen(ext)
        EmasPush.deliverShown(mapOf("payload" to "book/8"))
        main.idle()
        channel.calls.forEach { println("to Dart: $it") }
    }
}
