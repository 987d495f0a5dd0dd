/*
 * Stand-in for the push SDK's set-up (no registry here serves the SDK): init keeps the config and
 * makes the service; getCloudPushService before init fails as the SDK does without init.
 */
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import com.alibaba.sdk.android.push.CloudPushService

class PushInitConfig private constructor(val application: Application, val appKey: String, val appSecret: String) {
    class Builder {
        private var application: Application? = null
        private var appKey = ""
        private var appSecret = ""

        fun application(app: Application) = apply { application = app }
        fun appKey(key: String) = apply { appKey = key }
        fun appSecret(secret: String) = apply { appSecret = secret }
        fun build() = PushInitConfig(checkNotNull(application) { "application is required" }, appKey, appSecret)
    }
}

object PushServiceFactory {
    private var service: CloudPushService? = null

    fun init(config: PushInitConfig) {
        config.application.packageName // an application that is not attached yet throws here
        service = CloudPushService(config)
    }

    fun getCloudPushService(): CloudPushService = checkNotNull(service) { "PushServiceFactory.init was not called" }
}
