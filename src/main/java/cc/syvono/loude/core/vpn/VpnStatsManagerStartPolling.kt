/*
 * Polls the native core about once a second until the scope is cancelled or the core stops,
 * passing each tick to VpnStatsManager.poll and refreshing premium status every 60 ticks.
 */
package cc.syvono.loude.core.vpn

import android.content.Context
import android.util.Log
import cc.syvono.loude.core.billing.TrafficQuotaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollStats(
    appContext: Context?,
) {
    // Gives the core a head start before the first running check.
    delay(3000)
    var tick = 0
    while (isActive) {
        try {
            if (!V2RayNativeManager.INSTANCE.coreController.isRunning) {
                Log.w("VpnStatsManager", "Xray core stopped unexpectedly")
                VpnStatsManager.onCoreUnexpectedStop?.invoke()
                // Leaving the loop here means the stop callback fires once.
                break
            }
            VpnStatsManager.poll(appContext!!)

            tick++
            // Refresh premium status roughly once a minute
            if (tick % 60 == 0) {
                TrafficQuotaManager.refreshPremiumStatus(appContext!!)
            }
        } catch (e: Exception) {
            // A null appContext also lands here, so the loop keeps going.
            Log.e("VpnStatsManager", "Error polling stats", e)
        }
        delay(1000L)
    }
}
