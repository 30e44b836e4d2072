/*
 * Backs the home screen. It loads a server subscription, turns the stored server choice into an
 * outbound JSON config, and starts or stops LoudeVpnService with intents that carry that config.
 * Connection state, traffic, session time, ping, errors and announcements are exposed as
 * StateFlows. The init block fetches the subscription with a timeout, hands the servers to
 * PingCache and starts collectors that mirror service, quota and stats changes. toggleVpn and
 * checkForServerChange share the parsed server list, the selected config and the _vpnStatus
 * transition states, and those states keep overlapping start and stop requests from running
 * together.
 */
package cc.syvono.loude.ui.viewmodels

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.syvono.loude.core.api.Announcement
import cc.syvono.loude.core.api.EndpointResolver
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.api.RemnaWaveClient
import cc.syvono.loude.core.billing.TrafficQuotaManager
import cc.syvono.loude.core.vpn.LoudeVpnService
import cc.syvono.loude.core.vpn.PingCache
import cc.syvono.loude.core.vpn.TrafficStats
import cc.syvono.loude.core.vpn.V2RayNativeManager
import cc.syvono.loude.core.vpn.VpnStatsManager
import cc.syvono.loude.core.vpn.parser.SubscriptionParser
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

@HiltViewModel
class HomeViewModel
    @Inject
    constructor(
        application: Application,
    ) : AndroidViewModel(application) {
        // _isConnected turns true only after the service reports running; _vpnStatus also carries
        // the CONNECTING and DISCONNECTING transition states that the guards test.
        private val _isConnected = MutableStateFlow(false)
        val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

        private val _vpnStatus = MutableStateFlow(VpnStatus.DISCONNECTED)
        val vpnStatus: StateFlow<VpnStatus> = _vpnStatus.asStateFlow()

        private val _trafficStats = MutableStateFlow(TrafficStats())
        val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

        // Exposes the manager's shared quota flow directly rather than a copy owned by this view
        // model.
        val quotaState = TrafficQuotaManager.quotaFlow

        private val _sessionTimeSeconds = MutableStateFlow(0L)
        val sessionTimeSeconds: StateFlow<Long> = _sessionTimeSeconds.asStateFlow()

        // -1 means no measured ping yet; stopTimer resets to it and the ping loop only ever writes
        // positive results.
        private val _pingMs = MutableStateFlow(-1L)
        val pingMs: StateFlow<Long> = _pingMs.asStateFlow()

        private var pingJob: Job? = null

        private val _errorMessage = MutableStateFlow<String?>(null)
        val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

        // Label shown in auto mode, and also whenever a stored server id cannot be resolved.
        private val _selectedServerName = MutableStateFlow("Оптимальная локация")
        val selectedServerName: StateFlow<String> = _selectedServerName.asStateFlow()

        private val _announcements = MutableStateFlow<List<Announcement>>(emptyList())
        val announcements: StateFlow<List<Announcement>> = _announcements.asStateFlow()

        // Ids are stored as strings in a string set; entries that do not parse as Int are dropped,
        // and a missing set yields an empty result.
        private fun getDismissedAnnouncementIds(): Set<Int> {
            val prefs =
                getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getStringSet(KEY_DISMISSED_ANNOUNCEMENTS, emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet()
                ?: emptySet()
        }

        // Filled by the init fetch, by the PingCache.servers collector, or by the late fetch in
        // toggleVpn; selectServerFromPrefs reads it.
        private var parsedServers: List<SubscriptionParser.ParsedServer> = emptyList()
        // Null until a server has been resolved; the ping loop reads this each round, so it probes
        // whatever server is currently selected.
        private var selectedOutboundJson: String? = null

        // Starts true and is cleared in the finally block of the init fetch whatever the outcome;
        // toggleVpn waits on it.
        private val _isLoading = MutableStateFlow(true)
        val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

        private var timerJob: Job? = null
        // Stored server id at the last successful connect; null means no connection yet, which
        // makes checkForServerChange do nothing.
        private var lastConnectedServerId: String? = null

        // Cancels any earlier timer and ping jobs first, so calling it again restarts the count at
        // zero instead of running two counters.
        private fun startTimer() {
            timerJob?.cancel()
            _sessionTimeSeconds.value = 0L
            timerJob =
                viewModelScope.launch(Dispatchers.IO) {
                    while (isActive) {
                        delay(1000)
                        // Counts loop rounds of one-second delays rather than reading a clock.
                        _sessionTimeSeconds.value += 1
                    }
                }
            // Ping only after connection
            pingJob?.cancel()
            pingJob =
                viewModelScope.launch(Dispatchers.IO) {
                    // The first probe runs 2 s after connecting and then every 10 s; a
                    // non-positive result keeps the previous value.
                    delay(2000)
                    while (isActive) {
                        selectedOutboundJson?.let { json ->
                            val ms = PingCache.pingSingleServer(json)
                            if (ms > 0) _pingMs.value = ms.toLong()
                        }
                        delay(10_000)
                    }
                }
        }

        // Cancels both jobs and resets seconds to 0 and ping to -1, the same values the UI sees
        // before any connection.
        private fun stopTimer() {
            timerJob?.cancel()
            timerJob = null
            pingJob?.cancel()
            pingJob = null
            _sessionTimeSeconds.value = 0L
            _pingMs.value = -1L
        }

        init {
            // If the service is already running, connected state is restored and
            // lastConnectedServerId is read from prefs, so a later server change can still be
            // detected.
            if (LoudeVpnService.isRunning().value) {
                _isConnected.value = true
                _vpnStatus.value = VpnStatus.CONNECTED
                lastConnectedServerId =
                    application
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto"
                startTimer()
            }

            // A quota setup failure is logged and swallowed so the subscription fetch and
            // collectors below still start.
            try {
                TrafficQuotaManager.setPremiumUser(PremiumManager.checkPremium(application))
                TrafficQuotaManager.initialize(application)
            } catch (e: Throwable) {
                Log.e(TAG, "TrafficQuotaManager init failed (MIUI KeyStore?)", e)
            }

            viewModelScope.launch {
                try {
                    Log.d(TAG, "Checking subscription...")
                    // Null when the fetch does not finish within the timeout
                    val configJson =
                        withTimeoutOrNull(20000) {
                            val apiKeyToUse = LoudeUserManager.validateAndReprovisionIfNeeded(application)
                            RemnaWaveClient.fetchConfig(application, apiKeyToUse)
                        }

                    if (configJson != null) {
                        parsedServers = SubscriptionParser.parseSubscriptionToServers(configJson)

                        if (parsedServers.isEmpty()) {
                            Log.e(TAG, "Failed to parse any nodes from subscription.")
                            _errorMessage.value = "Не удалось загрузить серверы"
                        } else {
                            // Selection runs before PingCache gets the servers, so auto mode uses
                            // whatever pings are already cached and otherwise falls back to the
                            // first server.
                            selectServerFromPrefs()
                            Log.d(TAG, "Loaded ${parsedServers.size} servers")

                            PingCache.setServers(parsedServers)
                            PingCache.refreshPings()
                        }
                    } else {
                        Log.e(TAG, "Subscription fetch timed out")
                        _errorMessage.value = "Превышено время ожидания"
                    }

                    // Reached after both success and timeout, but skipped when the fetch throws.
                    loadAnnouncements()
                } catch (e: Exception) {
                    Log.e(TAG, "Subscription fetch failed!", e)
                    _errorMessage.value = "Ошибка подключения к серверу"
                } finally {
                    // Runs on every path, so toggleVpn's wait for loading always ends.
                    _isLoading.value = false
                }
            }

            viewModelScope.launch {
                VpnStatsManager.statsFlow.collect { stats ->
                    _trafficStats.value = stats
                }
            }

            // Adopt the servers cached by PingCache when none have been loaded yet
            viewModelScope.launch {
                // Cached servers are adopted only while parsedServers is empty, so a list already
                // fetched by init is not replaced.
                PingCache.servers.collect { cached ->
                    if (cached.isNotEmpty() && parsedServers.isEmpty()) {
                        parsedServers = cached
                        selectServerFromPrefs()
                    }
                }
            }

            // Quota exceeded — force disconnect
            viewModelScope.launch {
                // Only local state changes here; the limit in MB uses integer division, so
                // 524288000 bytes shows as 500 and partial megabytes are dropped.
                TrafficQuotaManager.quotaExceeded.collect { usedBytes ->
                    Log.w(TAG, "Quota exceeded ($usedBytes bytes) — forcing disconnect")
                    _isConnected.value = false
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    stopTimer()
                    val limitMb = TrafficQuotaManager.getDailyLimitBytes(application) / (1024L * 1024L)
                    _errorMessage.value = "Лимит $limitMb МБ исчерпан. Перейдите на Premium."
                }
            }

            // Keep VPN state in sync with the background service when the tunnel
            // is stopped from somewhere else.
            viewModelScope.launch {
                // A false value is ignored while DISCONNECTING, so stops started by toggleVpn or
                // checkForServerChange are not reported as unexpected.
                LoudeVpnService.isRunning().collect { running ->
                    if (!running && _isConnected.value && _vpnStatus.value != VpnStatus.DISCONNECTING) {
                        Log.w(TAG, "VPN service stopped unexpectedly")
                        _isConnected.value = false
                        _vpnStatus.value = VpnStatus.DISCONNECTED
                        stopTimer()
                    }
                }
            }
        }

        // Resolves the stored server id into selectedOutboundJson and the display name; an empty
        // server list clears the selection.
        private fun selectServerFromPrefs() {
            if (parsedServers.isEmpty()) {
                selectedOutboundJson = null
                _selectedServerName.value = "Оптимальная локация"
                return
            }

            val prefs =
                getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val selectedServerId = prefs.getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto"

            if (selectedServerId == "auto") {
                // Picks the lowest positive ping, ignoring the "auto" key; for pings A=120, B=0,
                // C=80 it picks C. If no tag qualifies or none matches, the first server is used.
                val bestTag =
                    PingCache.pings.value
                        .filter { it.key != "auto" && it.value.toInt() > 0 }
                        .minByOrNull { it.value.toInt() }
                        ?.key
                val preferred =
                    bestTag?.let { tag ->
                        parsedServers.firstOrNull { it.tag == tag }
                    } ?: parsedServers.firstOrNull()
                selectedOutboundJson = preferred?.outboundJson
                _selectedServerName.value = "Оптимальная локация"
            } else {
                var server = parsedServers.firstOrNull { it.tag == selectedServerId }
                if (server == null) {
                    // Ids of the form "Name (n)" select the n-th server, counting from 1, among
                    // servers whose tag equals Name. For "DE (2)" with three "DE" servers,
                    // duplicates[1] is taken; an out-of-range n leaves server null.
                    val match = Regex("^(.+) \\((\\d+)\\)$").find(selectedServerId)
                    if (match != null) {
                        val baseTag = match.groupValues[1]
                        val index = match.groupValues[2].toIntOrNull() ?: 1
                        val duplicates = parsedServers.filter { it.tag == baseTag }
                        if (index - 1 < duplicates.size) {
                            server = duplicates[index - 1]
                        }
                    }
                }

                if (server != null) {
                    selectedOutboundJson = server.outboundJson
                    // The shown name is the location name parsed from the tag, not the raw tag.
                    _selectedServerName.value = cc.syvono.loude.core.vpn.parsers.ServerLocationParser.parseLocation(server.tag).name
                } else {
                    // An unresolvable id falls back to the first server but shows the auto label.
                    selectedOutboundJson = parsedServers.firstOrNull()?.outboundJson
                    _selectedServerName.value = "Оптимальная локация"
                }
            }
        }

        /**
         * Restarts the VPN with the newly selected server, but only while the
         * tunnel is connected, not mid-transition, and the selected server id
         * differs from the one last connected.
         */
        fun checkForServerChange() {
            // While disconnected there is nothing to restart; only the shown server follows the
            // stored selection.
            if (!_isConnected.value) return selectServerFromPrefs()
            // A restart is refused while another transition is running, because both paths change
            // the same status and service.
            if (_vpnStatus.value == VpnStatus.CONNECTING ||
                _vpnStatus.value == VpnStatus.DISCONNECTING
            ) {
                return
            }

            val prefs =
                getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentId = prefs.getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto"

            // Nothing to do when no connection was made yet or the stored id has not changed.
            if (lastConnectedServerId == null || lastConnectedServerId == currentId) return

            val app = getApplication<Application>()
            Log.d(TAG, "Server changed: $lastConnectedServerId → $currentId, reconnecting...")
            viewModelScope.launch {
                // Mark as transitioning so re-entrancy guards kick in.
                _vpnStatus.value = VpnStatus.DISCONNECTING
                app.startService(
                    Intent(app, LoudeVpnService::class.java).apply { action = "ACTION_STOP" },
                )

                // Wait until both the Xray core and the service are down before
                // starting a new one. If that does not happen within the timeout,
                // abort the reconnect.
                val stopped =
                    withTimeoutOrNull(8000) {
                        while (isActive) {
                            // A throwing native status call counts as stopped.
                            val coreUp = runCatching { V2RayNativeManager.INSTANCE.coreController.isRunning }.getOrDefault(false)
                            val serviceUp = LoudeVpnService.isRunning().value
                            if (!coreUp && !serviceUp) return@withTimeoutOrNull true
                            delay(100)
                        }
                        true
                    }
                // On timeout every piece of connection state is reset and no start is attempted.
                if (stopped == null) {
                    Log.w(TAG, "Xray did not stop within 8s — aborting reconnect to avoid native panic")
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    _isConnected.value = false
                    stopTimer()
                    _errorMessage.value = "Не удалось сменить сервер"
                    return@launch
                }

                // Local state is cleared only after both the core and the service are confirmed
                // down.
                _isConnected.value = false
                stopTimer()
                _vpnStatus.value = VpnStatus.CONNECTING

                // Re-reads prefs so the newly stored server id is the one started.
                selectServerFromPrefs()
                val json = selectedOutboundJson
                if (json == null) {
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    _errorMessage.value = "Не удалось загрузить сервер"
                    return@launch
                }

                // Pause ping probes and wait for the native core to go idle.
                PingCache.cancelPings()
                // Runs before the start intent so ping probes and the new tunnel do not use the
                // native core at the same time.
                PingCache.awaitNativeIdle()

                val intent =
                    Intent(app, LoudeVpnService::class.java).apply {
                        action = "ACTION_START"
                        putExtra("EXTRA_OUTBOUND_JSON", json)
                    }
                // startForegroundService is used from API 26 on, otherwise plain startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }

                // Poll until the service reports running.
                val started =
                    withTimeoutOrNull(10000) {
                        while (isActive) {
                            if (LoudeVpnService.isRunning().value) return@withTimeoutOrNull true
                            delay(150)
                        }
                        true
                    } == true

                if (started) {
                    _isConnected.value = true
                    _vpnStatus.value = VpnStatus.CONNECTED
                    _errorMessage.value = null
                    // Later calls compare against this id, so reselecting the same server does not
                    // reconnect.
                    lastConnectedServerId = currentId
                    startTimer()
                } else {
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    _errorMessage.value = "Не удалось подключиться"
                }
            }
        }

        // Fetch announcements silently
        fun loadAnnouncements() {
            viewModelScope.launch {
                try {
                    val fetchedAnnouncements = EndpointResolver.fetchAnnouncements(getApplication())
                    val dismissed = getDismissedAnnouncementIds()
                    _announcements.value = fetchedAnnouncements.filter { it.id !in dismissed }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to fetch announcements: ${e.message}")
                }
            }
        }

        // Both helpers check the current state and then delegate to toggleVpn, which does the
        // actual work later in a coroutine.
        fun connectVpn() {
            if (!_isConnected.value) toggleVpn()
        }

        fun disconnectVpn() {
            if (_isConnected.value) toggleVpn()
        }

        fun clearError() {
            _errorMessage.value = null
        }

        // Removes the item at once and persists the id. The set from getStringSet is copied before
        // adding, because the instance the preferences return must not be modified.
        fun dismissAnnouncement(id: Int) {
            _announcements.value = _announcements.value.filter { it.id != id }
            val prefs =
                getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val dismissed = prefs.getStringSet(KEY_DISMISSED_ANNOUNCEMENTS, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
            dismissed.add(id.toString())
            prefs.edit().putStringSet(KEY_DISMISSED_ANNOUNCEMENTS, dismissed).apply()
        }

        // Stops the VPN when connected, otherwise resolves a server config and starts the service,
        // waiting for loading, pings or a late fetch as needed.
        fun toggleVpn() {
            viewModelScope.launch {
                val app = getApplication<Application>()

                // Ignore if already in transition
                if (_vpnStatus.value == VpnStatus.CONNECTING ||
                    _vpnStatus.value == VpnStatus.DISCONNECTING
                ) {
                    Log.w(TAG, "Ignoring toggle — VPN is in transition (${_vpnStatus.value})")
                    return@launch
                }

                // The stop path waits a fixed second and then marks the VPN disconnected without
                // checking that the service has actually stopped.
                if (_isConnected.value) {
                    _vpnStatus.value = VpnStatus.DISCONNECTING
                    app.startService(
                        Intent(app, LoudeVpnService::class.java)
                            .apply { action = "ACTION_STOP" },
                    )
                    delay(1000)
                    _isConnected.value = false
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    stopTimer()
                    return@launch
                }

                // Set before the waits below, so repeated toggles during them are ignored by the
                // transition guard.
                _vpnStatus.value = VpnStatus.CONNECTING

                // Wait for subscription to load if still loading
                if (_isLoading.value) {
                    Log.d(TAG, "Waiting for initial subscription fetch...")
                    // Waits at most 15 s in 200 ms steps, then goes on even if loading has not
                    // finished.
                    var waited = 0
                    while (_isLoading.value && waited < 15000) {
                        delay(200)
                        waited += 200
                    }
                }

                selectServerFromPrefs()

                // In "auto" mode the server is chosen by the lowest ping, so wait
                // briefly for at least one real (>0) ping before choosing.
                val prefsForAuto =
                    getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val isAuto = (prefsForAuto.getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto") == "auto"
                if (isAuto && PingCache.pings.value.none { it.key != "auto" && it.value.toInt() > 0 }) {
                    Log.d(TAG, "Auto selected but no pings yet — waiting up to 6s")
                    var waited = 0
                    // At most 6 s in 300 ms steps, then the selection is made again with whatever
                    // pings have arrived.
                    while (waited < 6000 && PingCache.pings.value.none { it.key != "auto" && it.value.toInt() > 0 }) {
                        delay(300)
                        waited += 300
                    }
                    selectServerFromPrefs()
                }

                // With nothing selected, the subscription is fetched again here without any
                // timeout; an empty parse result falls through to the "no servers" error.
                var outboundJson = selectedOutboundJson
                if (outboundJson == null) {
                    try {
                        Log.d(TAG, "Attempting late fetch of subscription...")
                        val apiKey = LoudeUserManager.validateAndReprovisionIfNeeded(app)
                        val json = RemnaWaveClient.fetchConfig(app, apiKey)
                        parsedServers = SubscriptionParser.parseSubscriptionToServers(json)
                        if (parsedServers.isNotEmpty()) {
                            selectServerFromPrefs()
                            outboundJson = selectedOutboundJson
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Late fetch failed", e)
                        _errorMessage.value = "Не удалось загрузить конфигурацию"
                        _vpnStatus.value = VpnStatus.DISCONNECTED
                        return@launch
                    }
                }

                if (outboundJson == null) {
                    Log.e(TAG, "Cannot start VPN: No nodes synced yet.")
                    _errorMessage.value = "Нет доступных серверов"
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    return@launch
                }

                // Pause ping probes and wait for the native core to go idle
                // before the start request lands.
                PingCache.cancelPings()
                // Same ordering as the reconnect path: probes stop and the core goes idle before
                // the start intent is sent.
                PingCache.awaitNativeIdle()

                val intent =
                    Intent(app, LoudeVpnService::class.java).apply {
                        action = "ACTION_START"
                        putExtra("EXTRA_OUTBOUND_JSON", outboundJson)
                    }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }

                // Wait until the service reports running, as the server-change reconnect does.
                val running =
                    withTimeoutOrNull(10000) { LoudeVpnService.isRunning().first { it } } == true
                if (running) {
                    _isConnected.value = true
                    _vpnStatus.value = VpnStatus.CONNECTED
                    _errorMessage.value = null
                    // Records the stored id so checkForServerChange can detect a later change.
                    lastConnectedServerId =
                        app
                            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto"
                    startTimer()
                } else {
                    Log.e(TAG, "VPN service failed to start")
                    _vpnStatus.value = VpnStatus.DISCONNECTED
                    _errorMessage.value = "Не удалось подключиться"
                }
            }
        }

        // One preferences file holds both the selected server id and the dismissed announcement
        // ids.
        companion object {
            private const val TAG = "HomeVM"
            private const val PREFS_NAME = "loude_server_prefs"
            private const val KEY_SELECTED_SERVER_ID = "selected_server_id"
            private const val KEY_DISMISSED_ANNOUNCEMENTS = "dismissed_announcement_ids"
        }
    }
