/*
 * Wraps the cloud push SDK for a Flutter app. init sets up the SDK, and only in the main process
 * registers the device and every vendor channel whose manifest metadata is filled in. The register
 * callback stores deviceId or lastError, then flushes the callbacks queued by awaitDeviceId on the
 * main thread. Open and shown events are posted to the main thread and forwarded over channel; an
 * open event that arrives before channel is set waits in pendingOpen until takePending reads it.
 */
package run.bi.reader

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.HonorRegister
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister

import io.flutter.plugin.common.MethodChannel

import java.util.Locale

import org.json.JSONObject

/**
 * 阿里云 EMAS 推送（CloudPush）管理类。
 * 静态变量缓存 DeviceId，提供等待回调、事件投递、厂商通道统一发现。
 */
object EmasPush {

    /**
     * Set only by the register success callback; an empty SDK id is stored as null.
     */
    @Volatile var deviceId: String? = null // 缓存设备 ID
        private set
    /**
     * Holds "code:msg" after a register failure or "init:<exception class>" when init throws;
     * cleared by a successful registration.
     */
    @Volatile var lastError: String? = null // 最后注册错误信息
        private set

    private val main = Handler(Looper.getMainLooper()) // 主线程异步投递
    private val waiting = mutableListOf<(String?) -> Unit>() // 等待设备号的回调队列
    /**
     * Keeps only the latest open event, so a second one before takePending replaces the first.
     */
    private var pendingOpen: Map<String, String>? = null // 暂存的点击事件（启动期未就绪）
    var channel: MethodChannel? = null // Flutter MethodChannel 推送通道
    private val APP_KEY = "YOUR_EMAS_APP_KEY" // EMAS 应用 Key
    private val APP_SECRET = "YOUR_EMAS_APP_SECRET" // EMAS 应用 Secret
    /**
     * Comma-joined names of the channels whose register call returned without throwing; empty when
     * none did.
     */
    private var vendorRegistered = "" // 已注册的厂商通道名

    /**
     * Copies and clears the queue under the lock, then runs the callbacks later on the main thread
     * from that copy, outside the lock.
     */
    private fun flush() {
        val id = deviceId
        val snapshot = synchronized(waiting) {
            val copy = waiting.toList(); waiting.clear(); copy
        }
        main.post { snapshot.forEach { it(id) } }
    }

    /**
     * On API 28+ compares the process name with the package name; below that it looks up this pid
     * among the running processes. Any exception counts as the main process, so registration still
     * runs.
     */
    private fun Context.isMainProcess(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName() == packageName
            } else {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName == packageName
            }
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Returns a manifest meta-data value as trimmed text with a leading "appid=" and then "id="
     * removed, so "appid=123" gives "123"; a missing key or failed lookup gives "".
     */
    private fun Context.meta(key: String): String {
        return try {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            ai.metaData?.get(key)?.toString()?.trim().orEmpty().removePrefix("appid=").removePrefix("id=").trim()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 注册各厂商推送通道。
     * 当清单缺失对应 AppId/Key 时对应通道将跳过。
     */
    private fun registerVendors(ctx: Application) {
        // Each vendor gets its own runCatching, so a throw skips only that vendor, and its name is
        // added only after its register call returns.
        val names = mutableListOf<String>()
        runCatching {
            if (ctx.meta("com.huawei.hms.client.appid").isNotEmpty()) {
                HuaWeiRegister.register(ctx); names += "huawei"
            }
        }
        runCatching {
            if (ctx.meta("com.hihonor.push.app_id").isNotEmpty()) {
                HonorRegister.register(ctx); names += "honor"
            }
        }
        runCatching {
            val xid = ctx.meta("birun.emas.xiaomi_id"); val xkey = ctx.meta("birun.emas.xiaomi_key")
            if (xid.isNotEmpty() && xkey.isNotEmpty()) {
                MiPushRegister.register(ctx, xid, xkey); names += "xiaomi"
            }
        }
        runCatching {
            val oppoKey = ctx.meta("birun.emas.oppo_key"); val oppoSec = ctx.meta("birun.emas.oppo_secret")
            if (oppoKey.isNotEmpty() && oppoSec.isNotEmpty()) {
                OppoRegister.register(ctx, oppoKey, oppoSec); names += "oppo"
            }
        }
        runCatching {
            if (ctx.meta("com.vivo.push.app_id").isNotEmpty() && ctx.meta("com.vivo.push.api_key").isNotEmpty()) {
                VivoRegister.register(ctx); names += "vivo"
            }
        }
        vendorRegistered = names.joinToString(",")
    }

    /** App 进程启动时调用，完成 EMAS 初始化、设备注册与厂商通道注册。 */
    fun init(app: Application) {
        try {
            val config = PushInitConfig.Builder().application(app).appKey(APP_KEY).appSecret(APP_SECRET).build()
            // The SDK is initialised in every process, but register and vendor registration below
            // happen only in the main process.
            PushServiceFactory.init(config)
            val svc = PushServiceFactory.getCloudPushService()
            // 可调试包输出调试日志，否则关闭日志
            svc.setLogLevel(if (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) 2 else -1)
            if (app.isMainProcess()) {
                svc.setNotificationSmallIcon(R.drawable.ic_stat_notify)
                svc.register(app, object : CommonCallback {
                    override fun onSuccess(response: String?) {
                        deviceId = svc.deviceId?.ifEmpty { null }
                        lastError = null
                        flush()
                    }
                    override fun onFailed(code: String?, msg: String?) {
                        lastError = "$code:$msg"
                        flush()
                    }
                })
                registerVendors(app)
            }
        } catch (t: Throwable) {
            lastError = "init:${t.javaClass.simpleName}"
        }
    }

    /** 异步等待设备号；带超时保护。 */
    fun awaitDeviceId(timeoutMs: Long, cb: (String?) -> Unit) {
        // When the id is already known, cb runs at once on the caller's thread.
        deviceId?.let { cb(it); return }
        var done = false
        // The done flag lets cb run at most once, whether flush or the timeout reaches it first.
        val safe: (String?) -> Unit = { id -> if (!done) { done = true; cb(id) } }
        synchronized(waiting) { waiting.add(safe) }
        // When the timeout fires, the waiter is removed from the queue and called with the current
        // deviceId, which may still be null.
        main.postDelayed({ synchronized(waiting) { waiting.remove(safe) }; safe(deviceId) }, timeoutMs)
    }

    /** 投递点击事件；通道未就绪时暂存。 */
    fun deliverOpen(ext: Map<String, String>) {
        // An event is dropped when both payload and kind are missing or empty.
        if ((ext["payload"] ?: "").isEmpty() && (ext["kind"] ?: "").isEmpty()) return
        // channel is read on the main thread; if it is still null, the event is stored for
        // takePending.
        main.post {
            val ch = channel
            if (ch != null) ch.invokeMethod("onOpen", ext, null)
            else pendingOpen = ext
        }
    }

    /** 转发到达事件到 Dart 侧。 */
    fun deliverShown(ext: Map<String, String>) { main.post { channel?.invokeMethod("onNotification", ext, null) } }

    /** 返回当前推送状态。 */
    fun status(ctx: Context): Map<String, Any?> = mapOf(
        "device_id" to deviceId,
        "error" to lastError,
        "vendor" to vendor(ctx),
        "vendors_registered" to vendorRegistered,
        "manufacturer" to (Build.MANUFACTURER ?: ""),
    )

    /** 把 JSON 字符串解析为 ext 字符串表；失败时返回空表。 */
    fun extFromJson(json: String?): Map<String, String> {
        // Null or blank input, invalid JSON or a non-object all give an empty map. Each value is
        // stored as its toString, so {"a":1} gives a="1" and a nested object becomes its JSON
        // text.
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val o = JSONObject(json)
            val m = hashMapOf<String, String>()
            o.keys().forEach { k -> m[k] = o.opt(k)?.toString().orEmpty() }
            m
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Lowercased with Locale.ROOT so matching does not depend on the device locale.
     */
    private fun brand(): String = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)

    /** 一次性取出暂存的点击事件。 */
    fun takePending(): Map<String, String>? {
        // Read-and-clear, so each stored event is returned once.
        val p = pendingOpen
        pendingOpen = null
        return p
    }

    /**
     * 探测当前机型可用的官方通道名。
     * 只有开发者侧已在清单中填好 AppId/Key 才算可用。
     */
    fun vendor(ctx: Context): String {
        // Checks run in order and the first match wins; an honor device falls back to the huawei
        // channel when only the HMS app id is set. Each check reads one metadata key and does not
        // consult vendorRegistered.
        val b = brand()
        if (b.contains("huawei") && ctx.meta("com.huawei.hms.client.appid").isNotEmpty()) return "huawei"
        if (b.contains("honor") && ctx.meta("com.hihonor.push.app_id").isNotEmpty()) return "honor"
        if (b.contains("honor") && ctx.meta("com.huawei.hms.client.appid").isNotEmpty()) return "huawei"
        if ((b.contains("xiaomi") || b.contains("redmi") || b.contains("poco")) && ctx.meta("birun.emas.xiaomi_id").isNotEmpty()) return "xiaomi"
        if ((b.contains("oppo") || b.contains("oneplus") || b.contains("realme")) && ctx.meta("birun.emas.oppo_key").isNotEmpty()) return "oppo"
        if ((b.contains("vivo") || b.contains("iqoo")) && ctx.meta("com.vivo.push.app_id").isNotEmpty()) return "vivo"
        return ""
    }
}
