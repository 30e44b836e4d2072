package cc.syvono.loude

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import cc.syvono.loude.core.api.SecureStorageManager
import cc.syvono.loude.core.billing.TrafficQuotaManager
import cc.syvono.loude.core.vpn.LoudeVpnService
import cc.syvono.loude.core.vpn.PingCache
import cc.syvono.loude.core.vpn.V2RayNativeManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import standin.backend.BackendStub
import unnamed.AppData

/**
 * What every test starts from: the stand-in backend running with its data-file state, and none of
 * the app's process-wide state left over from an earlier test in the same Robolectric sandbox.
 */
object AppTestSupport {
    fun reset() {
        BackendStub.start()
        BackendStub.reset()
        // Each test has a fresh application; objects that cache across the process forget the last one.
        setStatic(SecureStorageManager::class.java, "cachedPrefs", null)
        V2RayNativeManager.INSTANCE.let { runCatching { if (it.coreController.isRunning) it.coreController.stopLoop() } }
        setStatic(V2RayNativeManager::class.java, "coreController", null)
        (getStatic(V2RayNativeManager::class.java, "initialized") as java.util.concurrent.atomic.AtomicBoolean).set(false)
        (getStatic(LoudeVpnService::class.java, "running") as MutableStateFlow<Boolean>).value = false
        PingCache.cancelPings()
        PingCache.setServers(emptyList())
        (field(PingCache::class.java, "_pings").get(PingCache) as MutableStateFlow<Map<String, Int>>).value = emptyMap()
        TrafficQuotaManager.setPremiumUser(false)
        AppData.isYandexBilling = false
        IntegrityManagerFactory.grantTokens(false)
    }

    /**
     * Lets a running ping batch end while this test's main looper still runs: a batch whose
     * main-thread step is dropped with the looper would hold PingCache's lock for later tests.
     */
    fun finish() = waitUntil(what = "ping batch end") { !PingCache.isRefreshing.value }

    /** Runs the main looper, its clock following real time, until the condition holds; fails after timeoutMs. */
    fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    private fun getStatic(type: Class<*>, name: String): Any? = field(type, name).get(null)
    private fun setStatic(type: Class<*>, name: String, value: Any?) = field(type, name).set(null, value)
}

/**
 * Robolectric has no TUN device: VpnService.Builder.establish() returns null there, and excluding
 * an app needs the system's package service. This shadow of the framework class hands the service
 * a file descriptor and accepts the exclusion, as a device would.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
