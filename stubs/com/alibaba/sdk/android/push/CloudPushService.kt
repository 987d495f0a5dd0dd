/*
 * Stand-in for the cloud push SDK's service (no registry here serves the SDK): register answers
 * later on the main thread, with a device id derived from the app key and package, or with
 * onFailed when the config has no key or secret or the device has no network.
 */
package com.alibaba.sdk.android.push

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import java.util.UUID

interface CommonCallback {
    fun onSuccess(response: String?)
    fun onFailed(code: String?, msg: String?)
}

class CloudPushService internal constructor(private val config: PushInitConfig) {
    var deviceId: String? = null
        private set
    var logLevel = 0
        private set
    var notificationSmallIcon = 0
        private set

    fun setLogLevel(level: Int) { logLevel = level }

    fun setNotificationSmallIcon(icon: Int) { notificationSmallIcon = icon }

    fun register(context: Context, callback: CommonCallback) {
        Handler(Looper.getMainLooper()).postDelayed({
            @Suppress("DEPRECATION")
            val net = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            when {
                config.appKey.isEmpty() || config.appSecret.isEmpty() -> callback.onFailed("10001", "appKey or appSecret is empty")
                net?.isConnected != true -> callback.onFailed("10002", "network unavailable")
                else -> {
                    deviceId = UUID.nameUUIDFromBytes("${config.appKey}:${context.packageName}".toByteArray()).toString().replace("-", "")
                    callback.onSuccess("success")
                }
            }
        }, REPLY_MS)
    }

    companion object {
        /** How long the stand-in's server takes to answer register. */
        const val REPLY_MS = 200L
    }
}

/** Stand-in for the Honor channel: register records the application it was given. */
object HonorRegister {
    var registered: Context? = null
        private set

    fun register(app: Context) { registered = app }
}
