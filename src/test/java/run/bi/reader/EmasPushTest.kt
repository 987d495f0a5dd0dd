package run.bi.reader

import android.app.Application
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class EmasPushTest {
    // Robolectric has created App from the manifest, and its onCreate has called EmasPush.init.
    private val app = RuntimeEnvironment.getApplication() as App
    private val channel = MethodChannel("push")

    /**
     * getDeclaredField throws if any of these names no longer matches a field of EmasPush. set
     * with a null receiver works only on static fields.
     */
    @Before fun clearState() {
        // EmasPush is one object for the whole test run, so each test starts it from empty.
        listOf("deviceId" to null, "lastError" to null, "pendingOpen" to null, "channel" to null, "vendorRegistered" to "")
            .forEach { (name, value) -> EmasPush::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
    }

    private fun idle(ms: Long = CloudPushService.REPLY_MS) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Replaces the whole metaData bundle, so keys from an earlier call are dropped. At the Honor
     * check further down, only the Honor id is left.
     */
    private fun setMeta(vararg pairs: Pair<String, String>) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }
    }

    @Test fun initRegistersDeviceAndFilledVendors() {
        // Oppo has a key but no secret, so the test expects it to be left out of
        // vendors_registered.
        setMeta("com.huawei.hms.client.appid" to "appid=123", "birun.emas.xiaomi_id" to "2882", "birun.emas.xiaomi_key" to "5551",
            "birun.emas.oppo_key" to "half")
        // The init run at start-up happened before this metadata existed, so init is run again
        // here.
        app.onCreate()
        idle()
        assertNotNull(EmasPush.deviceId)
        assertEquals(PushServiceFactory.getCloudPushService().deviceId, EmasPush.deviceId)
        assertEquals("huawei,xiaomi", EmasPush.status(app)["vendors_registered"])
        assertEquals("2882" to "5551", MiPushRegister.registered)
    }

    @Test fun initRecordsRegisterFailureAndThrow() {
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        idle()
        assertNull(EmasPush.deviceId)
        assertEquals("10002:network unavailable", EmasPush.lastError)
        EmasPush.init(Application()) // not attached to a context, so init throws
        // The expected error is "init:" followed by the simple name of the exception.
        assertEquals("init:NullPointerException", EmasPush.lastError)
    }

    @Test fun awaitDeviceIdRunsOnceWithRegisteredId() {
        val got = mutableListOf<String?>()
        EmasPush.awaitDeviceId(1000) { got += it }
        // The callback does not fire until register answers. The extra idle(1000) passes the
        // timeout to show the callback runs only once.
        assertEquals(0, got.size)
        idle()
        idle(1000)
        assertEquals(listOf(EmasPush.deviceId), got)
        // With an id already known, even a zero timeout calls back at once, without idling.
        EmasPush.awaitDeviceId(0) { got += it }
        assertEquals(2, got.size)
    }

    @Test fun awaitDeviceIdTimesOutOnceWithNull() {
        val got = mutableListOf<String?>()
        // 50 ms is shorter than the 200 ms reply, so the timeout fires first with null and the
        // later success adds nothing.
        EmasPush.awaitDeviceId(50) { got += it }
        idle(50)
        assertEquals(listOf<String?>(null), got)
        idle()
        assertNotNull(EmasPush.deviceId)
        assertEquals(listOf<String?>(null), got)
    }

    @Test fun openWaitsForTakePendingUntilChannelIsSet() {
        EmasPush.deliverOpen(mapOf("payload" to "a"))
        EmasPush.deliverOpen(mapOf("kind" to "b"))
        EmasPush.deliverOpen(mapOf("payload" to "", "kind" to ""))
        idle(0)
        // The second open replaced the first, and the one with only empty values was not kept.
        // takePending also clears what it returns.
        assertEquals(mapOf("kind" to "b"), EmasPush.takePending())
        assertNull(EmasPush.takePending())
        EmasPush.channel = channel
        EmasPush.deliverOpen(mapOf("payload" to "p"))
        idle(0)
        // Once a channel is set, opens go to Dart as onOpen and are not kept pending.
        assertEquals(listOf("onOpen" to mapOf("payload" to "p")), channel.calls)
        assertNull(EmasPush.takePending())
    }

    @Test fun shownReachesChannel() {
        EmasPush.channel = channel
        EmasPush.deliverShown(mapOf("payload" to "s"))
        idle(0)
        assertEquals(listOf("onNotification" to mapOf("payload" to "s")), channel.calls)
    }

    @Test fun statusAfterInit() {
        ShadowBuild.setManufacturer("Xiaomi")
        idle()
        // No vendor keys are in the metadata, so both vendor fields stay empty even on a Xiaomi
        // device.
        val expected = mapOf("device_id" to PushServiceFactory.getCloudPushService().deviceId, "error" to null, "vendor" to "",
            "vendors_registered" to "", "manufacturer" to "Xiaomi")
        assertEquals(expected, EmasPush.status(app))
    }

    @Test fun extFromJsonGivesTextOrEmpty() {
        assertEquals(mapOf("a" to "1", "o" to "{\"b\":true}"), EmasPush.extFromJson("""{"a":1,"o":{"b":true}}"""))
        // Nested values stay as JSON text. Null, blank or broken input and a top-level array all
        // give an empty map.
        listOf(null, " ", "{", "[1]").forEach { assertEquals(emptyMap<String, String>(), EmasPush.extFromJson(it)) }
    }

    @Test fun vendorNeedsBrandAndItsKey() {
        setMeta("com.huawei.hms.client.appid" to "appid=1")
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals("huawei", EmasPush.vendor(app))
        ShadowBuild.setManufacturer("HONOR")
        // A Honor device with only the Huawei id still resolves to huawei. Once the Honor id
        // replaces it, the result is honor.
        assertEquals("huawei", EmasPush.vendor(app))
        setMeta("com.hihonor.push.app_id" to "2")
        assertEquals("honor", EmasPush.vendor(app))
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("", EmasPush.vendor(app))
    }
}
