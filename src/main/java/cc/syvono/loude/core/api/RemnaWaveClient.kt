/*
 * Fetches a subscription config body over HTTP, first through a rewritten URL on the fronted
 * client, then through the original URL on the direct client. frontedSubscriptionUrl maps a URL
 * onto the fronting SNI domain, or returns null when it cannot. fetchConfig builds one header map
 * that both attempts share. Any failure or empty body on the fronted attempt is swallowed, so only
 * errors from the direct attempt reach the caller, as RemnaWaveException.
 */
package cc.syvono.loude.core.api

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request

object RemnaWaveClient {
    init { System.loadLibrary("loude-native") }
    @JvmStatic external fun nativeGetFrontingSubDomains(): Array<String>
    private fun getDirectClient(): OkHttpClient = SharedHttpClients.direct
    private fun getFrontedClient(): OkHttpClient = SharedHttpClients.fronted
    private fun getFrontingSubDomains(): List<String> = nativeGetFrontingSubDomains().toList()

    internal fun frontedSubscriptionUrl(urlString: String): String? {
        return try {
            val url = URL(urlString)
            val path = url.path
            if (path.startsWith("/sub/")) return "https://${LoudeAPIConfig.INSTANCE.frontingSNIDomain}$path"
            val host = url.host.lowercase()
            val subDomains = getFrontingSubDomains()
            // The first matching subdomain wins, and a host such as "a.b.net" matches "b.net" with
            // path "/abc" becoming "/sub/abc". A malformed URL throws in URL() and yields null.
            subDomains.firstNotNullOfOrNull { subDomain ->
                if (host == subDomain || host.endsWith(".$subDomain")) {
                    val relativePath = path.removePrefix("/")
                    "https://${LoudeAPIConfig.INSTANCE.frontingSNIDomain}/sub/$relativePath"
                } else null
            }
        } catch (e: Exception) { null }
    }

    suspend fun fetchConfig(context: Context, urlString: String): String = withContext(Dispatchers.IO) {
        val hwid = DeviceIdentifier.get(context)
        val ua = UserAgentBuilder.build()
        val versionOS = Build.VERSION.RELEASE
        val model = Build.MODEL
        val commonHeaders = mapOf("User-Agent" to ua, "X-HWID" to hwid, "X-Device-OS" to "Android", "X-Ver-OS" to versionOS, "X-Device-Model" to model)

        val frontedUrl = frontedSubscriptionUrl(urlString)
        if (frontedUrl != null) {
            try {
                val frontedRequestBuilder = Request.Builder().url(frontedUrl).method("GET", null)
                commonHeaders.forEach { (k, v) -> frontedRequestBuilder.header(k, v) }
                // The function returns early only on a success status with a non-empty body, and
                // otherwise falls through to the direct request.
                getFrontedClient().newCall(frontedRequestBuilder.build()).execute().use { response ->
                    if (response.isSuccessful) { val body = response.body?.string(); if (!body.isNullOrEmpty()) return@withContext body }
                }
            } catch (_: Exception) {}
        }
        val requestBuilder = Request.Builder().url(urlString).method("GET", null)
        commonHeaders.forEach { (k, v) -> requestBuilder.header(k, v) }
        // A non-success status throws with the HTTP code, which validateAndReprovisionIfNeeded
        // reads as statusCode to decide whether to reprovision.
        getDirectClient().newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) throw RemnaWaveException("Invalid status code", response.code)
            val body = response.body?.string(); if (body.isNullOrEmpty()) throw RemnaWaveException("Empty response"); body
        }
    }
}
