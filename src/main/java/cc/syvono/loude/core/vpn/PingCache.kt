package cc.syvono.loude.core.vpn

import android.util.Log
import cc.syvono.loude.core.vpn.parser.SubscriptionParser
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TLS-handshake-based ping cache.
 *
 * Opens a direct TLS connection to each server's endpoint (from parsed outbound JSON)
 * and measures handshake latency. Servers that can't be reached get no entry in [pings].
 */
object PingCache {
    private const val TAG = "PingCache"
    private const val HANDSHAKE_TIMEOUT_MS = 1500
    private const val MAX_CONCURRENT_PINGS = 8

    private val _pings = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pings: StateFlow<Map<String, Int>> = _pings.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Servers to ping
    private val _servers = MutableStateFlow<List<SubscriptionParser.ParsedServer>>(emptyList())
    val servers: StateFlow<List<SubscriptionParser.ParsedServer>> = _servers.asStateFlow()

    /**
     * Scope for background ping work. Uses SupervisorJob so one failed child
     * does not cancel sibling coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var pingJob: Job? = null
    private val pingMutex = Mutex()

    @Volatile
    private var nativeCallInFlight = false

    /**
     * Returns immediately; there is nothing to wait for.
     */
    suspend fun awaitNativeIdle(timeoutMillis: Long = 5_000L) {
    }

    /**
     * Cancel the running ping job and reset refresh state.
     */
    fun cancelPings() {
        // Cancellation does not interrupt a blocking connect or handshake; the batch-end merge is
        // skipped, but per-server updates already made stay.
        pingJob?.cancel()
        _isRefreshing.value = false
    }

    /**
     * Ping a single server by its outbound JSON via a direct TLS handshake.
     *
     * @param outboundJson The parsed outbound JSON.
     * @return Ping in ms, or -1 when the server info can't be read or the server is not reachable.
     */
    fun pingSingleServer(outboundJson: String): Int {
        val info = extractServerInfo(outboundJson) ?: return -1
        return tlsHandshakePing(info.host, info.port, info.sni)
    }

    /**
     * Ping all cached servers in parallel via direct TLS connection.
     * This bypasses the SOCKS proxy to measure ACTUAL server reachability.
     */
    fun refreshPings() {
        // An empty list still clears the refreshing flag, so a spinner started elsewhere does not
        // stay on.
        if (cachedServers.isEmpty()) {
            Log.d(TAG, "No servers to ping")
            _isRefreshing.value = false
            return
        }

        // Re-entry is ignored, not a mid-execution cancellation
        val existingJob = pingJob
        // This check and the assignment below are not atomic, but the mutex at the start of the
        // job keeps batches from overlapping.
        if (existingJob != null && existingJob.isActive) {
            Log.d(TAG, "Ping refresh already in progress — ignoring re-entry")
            return
        }

        _isRefreshing.value = true
        pingJob = scope.launch {
            pingMutex.withLock {
                // Snapshot the list; a setServers call during the batch does not change which
                // servers this batch pings.
                val currentServers = cachedServers
                // At most 8 handshakes run at once; the rest of the coroutines wait here.
                val semaphore = Semaphore(MAX_CONCURRENT_PINGS)
                val results = currentServers.map { server ->
                    async {
                        // Acquire sits outside the try, so release runs only for a permit that was
                        // actually taken, including on the early null return.
                        semaphore.acquire()
                        try {
                            val info = extractServerInfo(server.outboundJson)
                                ?: return@async null
                            val ping = tlsHandshakePing(info.host, info.port, info.sni)
                            // Only positive results are stored; both -1 and a 0 ms result take the
                            // unreachable branch.
                            if (ping > 0) {
                                // Trigger per-server recomposition: update ping map
                                // immediately once ready, so composables observing _pings
                                // see the new value without waiting for the full batch.
                                withContext(Dispatchers.Main) {
                                    // Parallel children do this read-modify-write on Main, one at
                                    // a time, so no update overwrites another.
                                    val prev = _pings.value
                                    // A new map instance is assigned because StateFlow emits only
                                    // when the value is not equal to the old one.
                                    _pings.value = if (prev.isEmpty()) {
                                        mapOf(server.tag to ping)
                                    } else {
                                        LinkedHashMap(prev).apply { put(server.tag, ping) }
                                    }
                                }
                                Log.d(TAG, "TLS ping ${server.tag} (${info.host}:${info.port}, SNI=${info.sni}) → ${ping}ms")
                                server.tag to ping
                            } else {
                                Log.w(TAG, "TLS ping ${server.tag} (${info.host}:${info.port}): unreachable")
                                null
                            }
                        } finally {
                            semaphore.release()
                        }
                    }
                }

                // Failed or unparseable servers drop out as null; a duplicate tag keeps its last
                // ping.
                val pings = results.awaitAll().filterNotNull().toMap()

                withContext(Dispatchers.Main) {
                    // Entries from earlier runs stay for servers that failed this time; nothing is
                    // removed.
                    val merged = _pings.value.toMutableMap().apply { putAll(pings) }
                    // Set "auto" alias to the last server's ping
                    pings.values.lastOrNull()?.let { merged["auto"] = it }
                    _pings.value = merged
                    _isRefreshing.value = false
                    Log.d(TAG, "Batch TLS ping complete: ${pings.size}/${currentServers.size} ok, ${currentServers.size - pings.size} failed")
                }
            }
        }
    }

    /**
     * Replace the cached server list used by [refreshPings].
     */
    fun setServers(servers: List<SubscriptionParser.ParsedServer>) {
        cachedServers = servers
        _servers.value = servers
    }

    /**
     * Servers pinged by [refreshPings].
     */
    @Volatile
    private var cachedServers: List<SubscriptionParser.ParsedServer> = emptyList()

    /**
     * Establish a direct TLS connection to the server:port with proper SNI
     * and measure handshake time. Uses plain SSLContext (no certificate pinning).
     *
     * On failure (timeout, DNS error, connection refused), returns -1.
     *
     * @param host server address (IP or hostname)
     * @param port server port
     * @param sni SNI server name (empty → use host)
     * @return ping in ms, or -1 when not reachable
     */
    private fun tlsHandshakePing(host: String, port: Int, sni: String): Int {
        var socket: SSLSocket? = null
        var rawSocket: Socket? = null
        return try {
            rawSocket = Socket()
            val start = System.nanoTime()
            // Hostname lookup happens in InetSocketAddress with no timeout. Connect and handshake
            // each allow 1500 ms, so a slow server can take about 3000 ms.
            rawSocket.connect(InetSocketAddress(host, port), HANDSHAKE_TIMEOUT_MS)
            val factory = sslContext.socketFactory
            // autoClose closes rawSocket with the TLS socket; rawSocket is still closed in finally
            // for when this call fails.
            socket = factory.createSocket(
                rawSocket,
                sni.ifEmpty { host },
                port,
                true // autoClose
            ) as SSLSocket
            socket.soTimeout = HANDSHAKE_TIMEOUT_MS // Extra timeout for handshake
            socket.sslParameters = SSLParameters().apply {
                // An illegal name makes SNIHostName throw, which is reported as -1.
                serverNames = listOf(SNIHostName(sni.ifEmpty { host }))
            }
            socket.startHandshake()
            // Includes the TCP connect as well as the handshake; 42_500_000 ns gives 42 ms.
            val elapsedMs = ((System.nanoTime() - start) / 1_000_000).toInt()
            elapsedMs
        } catch (_: Throwable) {
            // -1 = not reachable
            -1
        } finally {
            runCatching { socket?.close() }
            runCatching { rawSocket?.close() }
        }
    }

    /**
     * Plain SSLContext for TLS handshake ping.
     * No certificate pinning — just checks if server responds.
     */
    private val sslContext: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            // A server whose certificate the system does not trust fails the handshake and reports
            // -1.
            init(null, null, null) // Use system default trust managers
        }
    }

    /**
     * Extract server address, port, and SNI from parsed outbound JSON.
     * Returns null if the JSON doesn't contain address info.
     */
    private fun extractServerInfo(outboundJson: String): ServerInfo? {
        return try {
            val json = JSONObject(outboundJson)
            val settings = json.optJSONObject("settings") ?: return null
            // Only the first entry is used; an empty array counts as absent.
            val vnext = settings.optJSONArray("vnext")?.takeIf { it.length() > 0 }
            val address: String
            val port: Int
            if (vnext != null) {
                val server = vnext.getJSONObject(0)
                // A missing address or port throws and ends in the null return below.
                address = server.getString("address")
                port = server.getInt("port")
            } else {
                // Support the flat "servers" format
                val servers = settings.optJSONArray("servers")?.takeIf { it.length() > 0 }
                if (servers != null) {
                    val server = servers.getJSONObject(0)
                    address = server.getString("address")
                    port = server.getInt("port")
                } else {
                    return null
                }
            }

            val streamSettings = json.optJSONObject("streamSettings")
            // If realitySettings exists without serverName, sni is "" and tlsSettings is not
            // consulted; "" later means the host is used.
            val sni = streamSettings?.optJSONObject("realitySettings")?.optString("serverName", "")
                ?: streamSettings?.optJSONObject("tlsSettings")?.optString("serverName", "")
                ?: ""

            ServerInfo(address, port, sni)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to extract server info from outbound JSON", e)
            null
        }
    }

    data class ServerInfo(
        val host: String,
        val port: Int,
        val sni: String
    )
}
