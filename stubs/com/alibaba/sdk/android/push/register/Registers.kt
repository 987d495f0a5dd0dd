/* Stand-ins for the push SDK's Xiaomi, Oppo and Vivo channels (no registry here serves them). */
package com.alibaba.sdk.android.push.register

import android.content.Context

/** register records the app id and key it was given. */
object MiPushRegister {
    var registered: Pair<String, String>? = null
        private set

    fun register(ctx: Context, appId: String, appKey: String) { registered = appId to appKey }
}

/** register records the app key and secret it was given. */
object OppoRegister {
    var registered: Pair<String, String>? = null
        private set

    fun register(ctx: Context, appKey: String, appSecret: String) { registered = appKey to appSecret }
}

/** register records the context it was given; the channel reads its keys from the manifest. */
object VivoRegister {
    var registered: Context? = null
        private set

    fun register(ctx: Context) { registered = ctx }
}
