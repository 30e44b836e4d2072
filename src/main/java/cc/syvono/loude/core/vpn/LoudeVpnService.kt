/*
 * Runs the tunnel as a started service. ACTION_START goes foreground and, on an IO coroutine,
 * opens the TUN interface and starts the Xray loop with a payload built for the given outbound and
 * fresh SOCKS credentials. It then starts stats polling and watches the quota. ACTION_STOP,
 * revocation, an unexpected core stop, a quota overrun and any start failure all lead to stopVpn,
 * which undoes those steps and stops the service. running reports the state to the rest of the
 * app.
 */
package cc.syvono.loude.core.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import cc.syvono.loude.MainActivity
import cc.syvono.loude.R
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.billing.TrafficQuotaManager
import java.net.InetAddress
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The VPN tunnel: a foreground service that opens the TUN interface and runs the Xray core with
 * the selected server's outbound behind a password-protected local SOCKS inbound.
 */
class LoudeVpnService : VpnService() {
    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val EXTRA_OUTBOUND_JSON = "EXTRA_OUTBOUND_JSON"
        private const val TAG = "LoudeVPN"
        private const val CHANNEL_ID = "loude_vpn"
        private const val NOTIFICATION_ID = 1
        private const val CORE_START_TIMEOUT_MS = 10_000L

        /**
         * Kept in the companion, so it is shared across service instances and outlives any one of
         * them.
         */
        private val running = MutableStateFlow(false)

        @JvmStatic
        fun isRunning(): StateFlow<Boolean> = running.asStateFlow()
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the others. The scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var tunnel: ParcelFileDescriptor? = null
    private var quotaJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The service goes foreground first, before the slow start runs in the background.
                // A start without outbound JSON stops at once.
                startForeground(NOTIFICATION_ID, buildNotification())
                val outboundJson = intent.getStringExtra(EXTRA_OUTBOUND_JSON)
                if (outboundJson == null) stopVpn() else scope.launch { startVpn(outboundJson) }
            }
            ACTION_STOP -> scope.launch { stopVpn() }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun startVpn(outboundJson: String) {
        try {
            // A single /32 address and a default route send all IPv4 traffic into the tunnel, and
            // excluding this app keeps the core's own connections out of it. establish returns
            // null when the app is not prepared, and that becomes a start failure.
            tunnel = Builder()
                .setSession("Loude VPN")
                .setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.14.1"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDisallowedApplication(packageName)
                .establish() ?: throw IllegalStateException("VPN interface was not established")

            GeodataHelper.INSTANCE.extractGeoipAndGeosite(this)
            val datDir = GeodataHelper.INSTANCE.getDatDir(this)
            // Geo data is extracted first, and the core environment is then initialised from the
            // same directory.
            V2RayNativeManager.INSTANCE.initCoreEnv(this, datDir, DeviceIdentifier.get(this))
            // The local SOCKS inbound gets fresh credentials for every session.
            val payload = LoudeConfig.INSTANCE.buildXrayRunPayload(
                datDir, outboundJson, UUID.randomUUID().toString(), UUID.randomUUID().toString()
            )
            val core = V2RayNativeManager.INSTANCE.coreController
            // Waits at most ten seconds for the loop thread. After that, only core.isRunning
            // decides whether the start succeeded.
            thread(name = "xray-loop") { startXrayLoop(core, payload) }.join(CORE_START_TIMEOUT_MS)
            if (!core.isRunning) throw IllegalStateException("Xray core did not start")

            // Set only after the core runs, so a failed start never triggers it.
            VpnStatsManager.onCoreUnexpectedStop = { scope.launch { stopVpn() } }
            VpnStatsManager.startPolling(this)
            // Each quota emission stops the session.
            quotaJob = scope.launch { TrafficQuotaManager.quotaExceeded.collect { stopVpn() } }
            // Set last, so observers only see a session whose polling and quota watch are in
            // place.
            running.value = true
            Log.i(TAG, "VPN started")
        } catch (e: Exception) {
            Log.e(TAG, "VPN start failed", e)
            // Tears down whatever was set up before the failure.
            stopVpn()
        }
    }

    /**
     * Synchronized because it is called from IO coroutines, from the quota collector and from
     * onDestroy on the main thread.
     */
    @Synchronized
    private fun stopVpn() {
        quotaJob?.cancel()
        quotaJob = null
        // Cleared before the core is stopped, so this deliberate stop cannot reach the callback.
        VpnStatsManager.onCoreUnexpectedStop = null
        // runBlocking waits until polling has stopped before the core goes down.
        runBlocking { VpnStatsManager.stopPolling() }
        // Failures while stopping the core are swallowed, so the tunnel is still closed.
        runCatching {
            val core = V2RayNativeManager.INSTANCE.coreController
            if (core.isRunning) core.stopLoop()
        }
        runCatching { tunnel?.close() }
        tunnel = null
        running.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        // A self-stopped service is destroyed, and StartHost's runStartedServices does the same on
        // the host.
        stopSelf()
    }

    /**
     * Revocation stops the session off the main thread.
     */
    override fun onRevoke() {
        scope.launch { stopVpn() }
    }

    override fun onDestroy() {
        // Only a running session is stopped here. The scope is cancelled afterwards, which ends
        // any pending start or stop coroutine.
        if (running.value) stopVpn()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating an existing channel again has no effect, so repeating this on every start is
        // harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        // Newer Android versions require PendingIntents to declare mutability, and FLAG_IMMUTABLE
        // does that here.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Loude VPN")
            .setContentText("Защищённое подключение активно")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }
}
