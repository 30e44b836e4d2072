package cc.syvono.loude.core.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cc.syvono.loude.AppTestSupport
import cc.syvono.loude.AppTestSupport.waitUntil
import cc.syvono.loude.core.api.SecureStorageManager
import cc.syvono.loude.core.billing.QuotaState
import cc.syvono.loude.core.billing.TrafficQuotaManager
import cc.syvono.loude.host.PhoneTraffic
import cc.syvono.loude.ui.viewmodels.HomeViewModel
import cc.syvono.loude.ui.viewmodels.VpnStatus
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.backend.BackendStub

/** The home screen's connect/disconnect through LoudeVpnService and the core, traffic and quota, geodata. */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("loude_server_prefs", 0)
    private val core get() = V2RayNativeManager.INSTANCE.coreController
    private val started = mutableListOf<Intent>()
    private var service: ServiceController<LoudeVpnService>? = null
    private val mb = 1024L * 1024L

    @Before
    fun setUp() = AppTestSupport.reset()

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** The framework's part: each service intent the app started reaches LoudeVpnService. */
    private fun await(what: String, condition: () -> Boolean) = waitUntil(20_000, what) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            started += intent
            service = (service?.withIntent(intent) ?: Robolectric.buildService(LoudeVpnService::class.java, intent).create())
                .startCommand(0, started.size)
        }
        condition()
    }

    private fun home(serverId: String = "auto") = run {
        prefs.edit().putString("selected_server_id", serverId).commit()
        HomeViewModel(app).also { vm -> await("servers loaded") { !vm.isLoading.value } }
    }

    private fun connected(serverId: String = "auto") = home(serverId).also { vm ->
        vm.connectVpn()
        assertEquals(VpnStatus.CONNECTING, vm.vpnStatus.value)
        await("connected") { vm.vpnStatus.value == VpnStatus.CONNECTED }
        assertTrue(vm.isConnected.value && LoudeVpnService.isRunning().value && core.isRunning)
    }

    private fun awaitDown(vm: HomeViewModel, what: String) = await(what) {
        vm.vpnStatus.value == VpnStatus.DISCONNECTED && !vm.isConnected.value && !LoudeVpnService.isRunning().value &&
            !core.isRunning && service?.let { shadowOf(it.get()).isStoppedBySelf } == true
    }

    private fun outbound(tag: String) = PingCache.servers.value.first { it.tag == tag }.outboundJson

    @Test
    fun connectRunsTheSelectedServerChangeReconnectsAndDisconnectStopsAll() {
        val vm = connected("Finland 1")
        assertEquals(outbound("Finland 1"), started.single().getStringExtra(LoudeVpnService.EXTRA_OUTBOUND_JSON))
        assertTrue(File(app.filesDir, "assets/geoip.dat").exists())
        val info = app.packageManager.getServiceInfo(ComponentName(app, LoudeVpnService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, info.foregroundServiceType)
        await("session timer and ping") { vm.sessionTimeSeconds.value >= 2 && vm.pingMs.value > 0 }

        prefs.edit().putString("selected_server_id", "[NL] Amsterdam").commit()
        val statuses = mutableListOf<VpnStatus>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { vm.vpnStatus.collect { statuses += it } }
        vm.checkForServerChange()
        await("reconnected") { started.size == 3 && vm.vpnStatus.value == VpnStatus.CONNECTED }
        job.cancel()
        // The stop that the reconnect makes is no unexpected stop: the transition is never shown as disconnected.
        assertEquals(listOf(VpnStatus.CONNECTED, VpnStatus.DISCONNECTING, VpnStatus.CONNECTING, VpnStatus.CONNECTED), statuses)
        assertEquals(listOf("ACTION_START", "ACTION_STOP", "ACTION_START"), started.map { it.action })
        assertEquals(outbound("[NL] Amsterdam"), started[2].getStringExtra(LoudeVpnService.EXTRA_OUTBOUND_JSON))
        assertTrue(LoudeVpnService.isRunning().value && core.isRunning)

        vm.disconnectVpn()
        awaitDown(vm, "disconnected")
        assertEquals(0L, vm.sessionTimeSeconds.value)
        assertEquals(-1L, vm.pingMs.value)
    }

    @Test
    fun bytesThroughTheTunnelShowAsSpeedsAndTotalsAndCountAgainstTheQuota() {
        val vm = connected()
        PhoneTraffic.send(100_000)
        var up = 0L
        var down = 0L
        await("traffic counted") {
            vm.trafficStats.value.let {
                up = maxOf(up, it.uplinkSpeed)
                down = maxOf(down, it.downlinkSpeed)
                it.totalUplink == 100_000L && it.totalDownlink == 100_000L && vm.quotaState.value.usedBytes == 200_000L
            }
        }
        assertTrue("speeds $up/$down B/s", up in 1..1_000_000 && down in 1..1_000_000)
        assertTrue(LoudeVpnService.isRunning().value)
    }

    @Test
    fun limitIsBasePlusCappedBonusPremiumIsUnlimitedAndUsageStartsAgainEachDay() {
        val exceeded = mutableListOf<Long>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { TrafficQuotaManager.quotaExceeded.collect { exceeded += it } }
        assertEquals(500 * mb, TrafficQuotaManager.getDailyLimitBytes(app))
        SecureStorageManager.save(app, "limit_base_mb", "200")
        SecureStorageManager.save(app, "traffic_referral_bonus_mb", "300")
        assertEquals(500 * mb, TrafficQuotaManager.getDailyLimitBytes(app))
        SecureStorageManager.save(app, "limit_referral_max_bonus_mb", "100")
        assertEquals(300 * mb, TrafficQuotaManager.getDailyLimitBytes(app))

        app.getSharedPreferences("loude_traffic_quota", 0).edit()
            .putString("quota_day", LocalDate.now().minusDays(1).toString()).putLong("quota_used_bytes", 299 * mb).commit()
        TrafficQuotaManager.initialize(app)
        assertEquals(QuotaState(0, 300 * mb), TrafficQuotaManager.quotaFlow.value)
        TrafficQuotaManager.addUsage(app, 299 * mb)
        assertEquals(emptyList<Long>(), exceeded)
        TrafficQuotaManager.addUsage(app, mb)
        assertEquals(listOf(300 * mb), exceeded)

        TrafficQuotaManager.setPremiumUser(true)
        TrafficQuotaManager.addUsage(app, mb)
        assertEquals(QuotaState(301 * mb, Long.MAX_VALUE), TrafficQuotaManager.quotaFlow.value)
        assertEquals(listOf(300 * mb), exceeded)
        job.cancel()
    }

    @Test
    fun passingTheDailyLimitWhileConnectedForcesTheVpnDown() {
        BackendStub.limits.add("free_daily_limit_mb", JsonPrimitive(1))
        val vm = connected()
        runCatching { PhoneTraffic.send(600_000) }
        awaitDown(vm, "forced down")
        assertEquals("Лимит 1 МБ исчерпан. Перейдите на Premium.", vm.errorMessage.value)
    }

    @Test
    fun aServiceThatComesUpLateStillConnects() {
        val vm = home()
        vm.connectVpn()
        waitUntil(what = "start requested") { shadowOf(app).peekNextStartedService() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await("connected") { vm.vpnStatus.value == VpnStatus.CONNECTED }
        assertEquals(null, vm.errorMessage.value)
    }

    @Test
    fun theCoreStoppingByItselfEndsTheSession() {
        val vm = connected()
        core.stopLoop()
        awaitDown(vm, "session ended")
    }

    @Test
    fun aCoreThatCannotStartLeavesTheVpnDownWithItsMessage() {
        ServerSocket(10808, 50, InetAddress.getByName("127.0.0.1")).use {
            val vm = home()
            vm.connectVpn()
            awaitDown(vm, "start failed")
            assertEquals("Не удалось подключиться", vm.errorMessage.value)
        }
    }

    @Test
    fun geodataIsCopiedFromAssetsOncePerAppVersion() {
        val dir = File(GeodataHelper.INSTANCE.getDatDir(app))
        val geoip = File(dir, "geoip.dat")
        val geosite = File(dir, "geosite.dat")
        fun extract() = GeodataHelper.INSTANCE.extractGeoipAndGeosite(app)
        fun asset(name: String) = app.assets.open(name).use { it.readBytes() }
        extract()
        assertEquals(File(app.filesDir, "assets"), dir)
        assertArrayEquals(asset("geoip.dat"), geoip.readBytes())
        assertArrayEquals(asset("geosite.dat"), geosite.readBytes())

        geosite.writeText("old")
        geoip.delete()
        extract()
        assertEquals("old", geosite.readText())
        assertArrayEquals(asset("geoip.dat"), geoip.readBytes())

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode += 1 }
        extract()
        assertArrayEquals(asset("geosite.dat"), geosite.readBytes())
    }
}
