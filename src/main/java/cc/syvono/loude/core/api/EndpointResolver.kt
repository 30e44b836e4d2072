/*
 * Builds ordered backend base URL lists, a direct subscription URL, announcements and a
 * force-direct flag from one remote endpoint config, which is cached in SecureStorageManager as
 * JSON alongside a write timestamp. Each public suspend method runs on Dispatchers.IO and reads
 * the cache first unless forceRefresh is set. Otherwise it calls fetchRemoteConfig, which tries
 * the fronted client first and then each emergency base through the direct client. Fetched configs
 * are persisted, except in directSubscriptionURL, which stores only the URL. mergeWithTier3 turns
 * the remote list into the final https-only, de-duplicated candidate order, and markBackendSuccess
 * chooses which base leads that order.
 */
package cc.syvono.loude.core.api

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 三层端点解析体系。
 *
 * 1. 动态端点清单：经 fronting 域名拉取远程配置，失败时经紧急域名直连拉取。
 * 2. 本地缓存：SecureStorageManager。
 * 3. Emergency（紧急网关层）：LoudeAPIConfig 中的 emergencyBackendBaseURLs 与 backendBaseURL。
 *
 * [backendBaseCandidates] 返回有序候选（上次成功 → 远程/缓存 → 紧急 → 默认）。
 */
object EndpointResolver {

    private const val CACHE_KEY = "endpoint_config_cache"
    private const val CACHE_TS_KEY = "endpoint_config_cache_ts"
    private const val LAST_GOOD_BACKEND_KEY = "endpoint_last_good_backend"
    private const val CACHED_DIRECT_SUB_KEY = "endpoint_direct_subscription"

    private val gson = Gson()
    /**
     * These are getters, so SharedHttpClients is read on every access rather than once when the
     * object is initialised.
     */
    private val directClient: OkHttpClient get() = SharedHttpClients.direct
    private val frontedClient: OkHttpClient get() = SharedHttpClients.fronted

    /** 输出 base URL 候选列表，按优先级降序。 */
    suspend fun backendBaseCandidates(
        context: Context,
        forceRefresh: Boolean = false
    ): List<String> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // 缓存（< 15 分钟）
        if (!forceRefresh) {
            val cached = cachedConfig(context)
            val ts = getTimestamp(context)
            // A missing timestamp reads as 0, so now - 0 always exceeds the TTL and forces a fetch
            // even when a config is cached.
            if (cached != null && now - ts < LoudeAPIConfig.endpointConfigTTL) {
                return@withContext mergeWithTier3(
                    context,
                    cached.services?.get("backend_api")?.map { it.url } ?: emptyList()
                )
            }
        }

        val fetched = fetchRemoteConfig()
        if (fetched != null) {
            persistConfig(context, fetched)
            mergeWithTier3(context, fetched.services?.get("backend_api")?.map { it.url } ?: emptyList())
        } else {
            // 远程失败 → 回落缓存 + Tier 3
            val cached = cachedConfig(context)
            // If the remote fetch fails, the cached list is used whatever its age, so a stale
            // config still beats having only the fixed fallbacks.
            if (cached != null) mergeWithTier3(context, cached.services?.get("backend_api")?.map { it.url } ?: emptyList())
            else mergeWithTier3(context, emptyList())
        }
    }

    /** 返回直连订阅 URL（优先读取缓存）。 */
    suspend fun directSubscriptionURL(context: Context, forceRefresh: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            if (!forceRefresh) {
                // A cached URL has no TTL and is reused until forceRefresh is passed; a non-https
                // value is treated as a cache miss.
                SecureStorageManager.load(context, CACHED_DIRECT_SUB_KEY)
                    ?.takeIf { it.startsWith("https", ignoreCase = true) }
                    ?.let { return@withContext it }
            }
            val fetched = fetchRemoteConfig()
            // Only the first subscription_direct entry is used, and the rest of the fetched config
            // is not persisted here.
            val url = fetched?.services?.get("subscription_direct")?.firstOrNull()?.url
            if (url != null && url.startsWith("https", ignoreCase = true)) {
                SecureStorageManager.save(context, CACHED_DIRECT_SUB_KEY, url)
                url
            } else null
        }

    suspend fun fetchAnnouncements(context: Context, forceRefresh: Boolean = false): List<Announcement> =
        withContext(Dispatchers.IO) {
            if (!forceRefresh) {
                // An empty cached announcement list counts as a miss and triggers a fetch; only a
                // non-empty list short-circuits.
                cachedConfig(context)?.announcements?.takeIf { it.isNotEmpty() }?.let { return@withContext it }
            }
            val fetched = fetchRemoteConfig()
            if (fetched != null) {
                persistConfig(context, fetched)
                fetched.announcements ?: emptyList()
            } else {
                cachedConfig(context)?.announcements ?: emptyList()
            }
        }

    /** 构造 "base + path" 的原始 URL 列表。 */
    suspend fun makeEndpointURLs(context: Context, path: String, forceRefresh: Boolean = false): List<String> {
        val bases = backendBaseCandidates(context, forceRefresh)
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return bases.map { base -> "${base.trimEnd('/')}$cleanPath" }
    }

    fun markBackendSuccess(context: Context, baseURL: String) {
        // No https check is made here; mergeWithTier3 skips a stored value that does not start
        // with https.
        SecureStorageManager.save(context, LAST_GOOD_BACKEND_KEY, baseURL)
    }

    /** merge 优先级：上次成功成员 → 远程 → emergency 锁定 → 配置中的 backendBaseURL。 */
    internal fun mergeWithTier3(context: Context, remote: List<String>): List<String> {
        val out = mutableListOf<String>()

        SecureStorageManager.load(context, LAST_GOOD_BACKEND_KEY)
            ?.takeIf { it.startsWith("https", ignoreCase = true) }
            ?.let { out.add(it) }

        remote.forEach { url ->
            if (url.startsWith("https", ignoreCase = true) && url !in out) out.add(url)
        }

        LoudeAPIConfig.INSTANCE.emergencyBackendBaseURLs.forEach { url ->
            if (url.startsWith("https", ignoreCase = true) && url !in out) out.add(url)
        }

        // The configured default goes last and is added only if it is https and not already
        // present.
        LoudeAPIConfig.INSTANCE.backendBaseURL.takeIf { it.startsWith("https", ignoreCase = true) }?.let {
            if (it !in out) out.add(it)
        }

        return out
    }

    internal fun cachedConfig(context: Context): EndpointConfig? {
        val json = SecureStorageManager.load(context, CACHE_KEY) ?: return null
        return try {
            // Corrupt or unparsable JSON yields null, which every caller treats the same as having
            // no cache.
            gson.fromJson(json, EndpointConfig::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A missing or non-numeric value gives 0, which callers treat as an expired cache.
     */
    internal fun getTimestamp(context: Context): Long =
        SecureStorageManager.load(context, CACHE_TS_KEY)?.toLongOrNull() ?: 0

    internal fun persistConfig(context: Context, config: EndpointConfig) {
        SecureStorageManager.save(context, CACHE_KEY, gson.toJson(config))
        // The timestamp records the save time, not the server's time, so the TTL counts from when
        // this device stored the config.
        SecureStorageManager.save(context, CACHE_TS_KEY, System.currentTimeMillis().toString())
    }

    /** 先经 fronted 拉取，失败再逐个 emergency 地址直连拉取。 */
    internal fun fetchRemoteConfig(): EndpointConfig? {
        // The fronted request uses frontingSNIDomain as the host and goes through the fronted
        // client; any failure, including a parse exception, falls through to the direct attempts.
        val frontedUrl = "https://${LoudeAPIConfig.INSTANCE.frontingSNIDomain}${LoudeAPIConfig.INSTANCE.endpointConfigPath}"
        try {
            val req = Request.Builder().url(frontedUrl).get().build()
            frontedClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string()
                    if (body != null) {
                        val parsed = gson.fromJson(body, EndpointConfigResponse::class.java)
                        // A response with success false does not end the search; control continues
                        // to the emergency bases.
                        if (parsed.success) return parsed.config
                    }
                }
            }
        } catch (_: Exception) {
            // 落 direct
        }
        // Emergency bases are tried in order, with trailing slashes trimmed before the config path
        // is appended.
        LoudeAPIConfig.INSTANCE.emergencyBackendBaseURLs
            .map { base -> base.trimEnd('/') + LoudeAPIConfig.INSTANCE.endpointConfigPath }
            .forEach { url ->
                try {
                    val req = Request.Builder().url(url).get().build()
                    directClient.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val body = resp.body?.string()
                            if (body != null) {
                                val parsed = gson.fromJson(body, EndpointConfigResponse::class.java)
                                // forEach is inline, so this returns from fetchRemoteConfig
                                // itself, and the first successful base wins.
                                if (parsed.success) return parsed.config
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
        // Null is returned only when the fronted request and every emergency base have failed.
        return null
    }

    /** 全量强制直连开关。 */
    suspend fun shouldForceDirectForAll(context: Context, forceRefresh: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            if (!forceRefresh) {
                // A cached flag is returned regardless of cache age; only a missing flag or
                // missing config leads to a fetch.
                cachedConfig(context)?.flags?.forceDirectForAll?.let { return@withContext it }
            }
            val fetched = fetchRemoteConfig()
            if (fetched != null) {
                persistConfig(context, fetched)
                fetched.flags?.forceDirectForAll ?: false
            } else {
                // If both the fetch and the cache lack the flag, it defaults to false.
                cachedConfig(context)?.flags?.forceDirectForAll ?: false
            }
        }
}
