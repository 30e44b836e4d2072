/*
 * Turns the core's per-poll byte counts into a TrafficStats state flow and into quota usage.
 * startPolling clears the stats, stamps the clock and launches one polling coroutine on an IO
 * scope. poll reads the proxy's uplink and downlink counts, divides them by the time since the
 * last poll, adds them to the session totals and reports them to TrafficQuotaManager. stopPolling
 * cancels the job and zeroes the stats again.
 */
package cc.syvono.loude.core.vpn

import android.content.Context
import android.os.SystemClock
import cc.syvono.loude.core.billing.TrafficQuotaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Reads the core's traffic counters while the tunnel runs and turns them into speeds and session
 * totals; the bytes also count against the daily quota.
 */
object VpnStatsManager {
    private const val TAG_PROXY = "proxy"

    private val _statsFlow = MutableStateFlow(TrafficStats())
    val statsFlow: StateFlow<TrafficStats> = _statsFlow.asStateFlow()

    /** Called once when the polling finds the core stopped without being asked to. */
    @Volatile
    var onCoreUnexpectedStop: (() -> Unit)? = null

    /**
     * SupervisorJob keeps the scope usable after a polling job fails, so a later startPolling can
     * still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null
    private var lastPollAt = 0L

    fun startPolling(context: Context) {
        pollJob?.cancel()
        _statsFlow.value = TrafficStats()
        // The first poll's interval is measured from this moment.
        lastPollAt = SystemClock.elapsedRealtime()
        val appContext = context.applicationContext
        pollJob = scope.launch { pollStats(appContext) }
    }

    suspend fun stopPolling() {
        pollJob?.let {
            it.cancel()
            stopPollingWithTimeout(it)
        }
        pollJob = null
        _statsFlow.value = TrafficStats()
    }

    /** The core's counters give the bytes since the previous query. */
    fun poll(context: Context) {
        val core = V2RayNativeManager.INSTANCE.coreController
        val up = core.queryStats(TAG_PROXY, "uplink")
        val down = core.queryStats(TAG_PROXY, "downlink")
        val now = SystemClock.elapsedRealtime()
        // Worked example: 250,000 bytes down over 500 ms gives 250,000 * 1000 / 500 = 500,000
        // bytes per second. The floor of 1 ms avoids dividing by zero when two polls land in the
        // same millisecond.
        val elapsedMs = (now - lastPollAt).coerceAtLeast(1L)
        lastPollAt = now
        val last = _statsFlow.value
        _statsFlow.value = TrafficStats(
            uplinkSpeed = up * 1000 / elapsedMs,
            downlinkSpeed = down * 1000 / elapsedMs,
            totalUplink = last.totalUplink + up,
            totalDownlink = last.totalDownlink + down,
        )
        TrafficQuotaManager.addUsage(context, up + down)
    }
}
