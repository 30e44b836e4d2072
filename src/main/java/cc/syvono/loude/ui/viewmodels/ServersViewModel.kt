/*
 * Loads the server list from the user's subscription, shows it with a synthetic "auto" entry
 * first, and remembers which server the user picked. The constructor reads the saved selection
 * from SharedPreferences and then starts the load coroutine. That coroutine fills both the raw
 * parsed list and the UI list in the same order, then hands the parsed servers to PingCache for
 * pinging. Until a load succeeds, getSelectedOutboundJson returns null. The id-to-server mapping
 * relies on the dedupe order used in loadServers.
 */
package cc.syvono.loude.ui.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.RemnaWaveClient
import cc.syvono.loude.core.vpn.PingCache
import cc.syvono.loude.core.vpn.parser.SubscriptionParser
import cc.syvono.loude.core.vpn.parsers.ServerLocationParser
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.ServerItem

/**
 * Server list loaded from the subscription.
 * The same tag can appear more than once in the subscription.
 * We add numeric suffixes (2), (3) so server ids stay unique.
 */
@HiltViewModel
class ServersViewModel @Inject constructor(
    app: Application
) : AndroidViewModel(app) {

    /**
     * Keeps the full parsed records so a chosen id can be mapped back to its outbound JSON. It is
     * in the same order as the deduplicated items, minus the "auto" entry.
     */
    private val _parsedServers = MutableStateFlow<List<SubscriptionParser.ParsedServer>>(emptyList())

    private val _servers = MutableStateFlow<List<ServerItem>>(emptyList())
    val servers: StateFlow<List<ServerItem>> = _servers.asStateFlow()

    private val _selectedServerId = MutableStateFlow("auto")
    val selectedServerId: StateFlow<String> = _selectedServerId.asStateFlow()

    val pings: StateFlow<Map<String, Int>> = PingCache.pings
    /**
     * Starts true so the UI shows loading before the launched coroutine has run.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val isRefreshingPings: StateFlow<Boolean> = PingCache.isRefreshing

    init {
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _selectedServerId.value = prefs.getString(KEY_SELECTED_SERVER_ID, "auto") ?: "auto"
        loadServers()
    }

    private fun loadServers() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val application = getApplication<Application>()
                // Any exception from token, fetch or parsing leaves both lists as they were (empty
                // on first load), and the flag is still cleared below.
                val token = LoudeUserManager.validateAndReprovisionIfNeeded(application)
                val config = RemnaWaveClient.fetchConfig(application, token)
                val parsed = SubscriptionParser.parseSubscriptionToServers(config)
                _parsedServers.value = parsed

                val items = mutableListOf(
                    ServerItem(
                        id = "auto",
                        title = "Оптимальная локация",
                        flag = "⚡️",
                        ping = -1,
                        isOnline = true
                    )
                )

                // Track seen ids so duplicate tags still get unique ids
                val seenIds = mutableSetOf<String>().apply { add("auto") }

                parsed.forEach { server ->
                    var candidateId = server.tag
                    // The first clash yields suffix (2). For example, tags A, A, A become ids "A",
                    // "A (2)" and "A (3)". A tag that is literally "auto" becomes "auto (2)",
                    // because "auto" is seeded into seenIds.
                    var counter = 1
                    // Ensure unique id even if two servers have the exact same tag
                    while (!seenIds.add(candidateId)) {
                        counter++
                        candidateId = "${server.tag} ($counter)"
                    }
                    items.add(ServerLocationParser.parseLocation(server.tag, candidateId))
                }

                _servers.value = items
                Log.d(TAG, "Loaded ${items.size} servers (${parsed.size} real + 1 auto)")

                // The raw list is published to PingCache only after the UI list, so the ping
                // refresh starts once the items exist.
                PingCache.setServers(parsed)
                PingCache.refreshPings()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load servers", e)
            }
            _isLoading.value = false
        }
    }

    /**
     * Returns the outbound JSON of the selected server.
     * For "auto" — returns the parsed server with the lowest positive ping.
     * For "Name (2)" — strips id suffix so we get "Name", then picks
     * the Nth occurrence of that tag from _parsedServers.
     */
    fun getSelectedOutboundJson(): String? {
        val parsed = _parsedServers.value
        if (parsed.isEmpty()) return null
        val selectedId = _selectedServerId.value

        // Picks the smallest positive ping and ignores zero or negative entries. For example,
        // {A:120, B:45, C:-1} gives B. If there are no usable pings, or no tag matches, it falls
        // back to the first parsed server.
        if (selectedId == "auto") {
            val pingMap = PingCache.pings.value
            val best = pingMap.entries
                .filter { it.value > 0 }
                .minByOrNull { it.value }?.key
            return parsed.firstOrNull { it.tag == best }?.outboundJson
                ?: parsed.first().outboundJson
        }

        // Exact match (no duplicate suffix)
        parsed.firstOrNull { it.tag == selectedId }?.let { return it.outboundJson }

        // Strip trailing " (N)" suffix added by the dedupe in loadServers
        val match = Regex("^(.+) \\((\\d+)\\)$").find(selectedId)
        // For example, "Paris (3)" gives baseTag "Paris" and occurrence 3, which selects
        // candidates[2]. If there are fewer than three Paris entries, it drops to the fallback.
        if (match != null) {
            val baseTag = match.groupValues[1]
            val occurrence = match.groupValues[2].toIntOrNull() ?: 1
            val candidates = parsed.filter { it.tag == baseTag }
            if (occurrence - 1 < candidates.size) {
                return candidates[occurrence - 1].outboundJson
            }
        }

        // Fallback: first parsed server
        return parsed.first().outboundJson
    }

    /**
     * Orders servers with "auto" first, then servers that have a ping by ascending value, then
     * servers without a ping, with ties broken by title. For example, pings {B:40, A:90} with C
     * unpinged gives auto, B, A, C.
     */
    fun getSortedServers(): List<ServerItem> {
        val allServers = _servers.value
        val pingMap = PingCache.pings.value
        return allServers.sortedWith(
            compareBy<ServerItem> { server ->
                if (server.id.lowercase() == "auto") -1 else 0
            }.thenBy { server ->
                if (pingMap.containsKey(server.id)) 0 else 1
            }.thenBy { server ->
                pingMap[server.id] ?: Int.MAX_VALUE
            }.thenBy { it.title }
        )
    }

    fun refreshPings() {
        PingCache.refreshPings()
    }

    /**
     * Updates the flow right away. The write to preferences goes through apply(), so it happens
     * asynchronously, and init restores the value on the next launch.
     */
    fun selectServer(id: String) {
        _selectedServerId.value = id
        getApplication<Application>()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_SERVER_ID, id)
            .apply()
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * The preference name and key are shared by init and selectServer, so they must stay in step.
     */
    companion object {
        private const val TAG = "ServersVM"
        private const val PREFS_NAME = "loude_server_prefs"
        private const val KEY_SELECTED_SERVER_ID = "selected_server_id"
    }
}
