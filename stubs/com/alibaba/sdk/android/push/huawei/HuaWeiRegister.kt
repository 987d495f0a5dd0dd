/* Stand-in for the push SDK's Huawei channel (no registry here serves it). */
package com.alibaba.sdk.android.push.huawei

import android.content.Context

/** register records the application it was given. */
object HuaWeiRegister {
    var registered: Context? = null
        private set

    fun register(app: Context) { registered = app }
}
