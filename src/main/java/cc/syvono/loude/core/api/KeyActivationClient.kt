/*
 * Builds JSON requests from the device id and posts them through one shared routine. That routine
 * asks EndpointResolver for full URLs, gets attestation headers once and tries the URLs in order
 * on the direct client until one answers 2xx. Activation and store purchase return the parsed body
 * as it is. Free-tier provisioning also requires success and a subscription URL.
 */
package cc.syvono.loude.core.api

import android.content.Context
import android.util.Log
import cc.syvono.loude.core.security.AttestationManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Key activation and free-tier provisioning against the backend, trying each base URL from
 * EndpointResolver in turn.
 */
object KeyActivationClient {
    private const val TAG = "KeyActivationClient"
    private val gson = Gson()

    suspend fun activateKey(context: Context, key: String): KeyActivationResponse {
        val request = KeyActivationRequest(key, DeviceIdentifier.get(context))
        return post(context, LoudeAPIConfig.INSTANCE.activationPath, gson.toJson(request), KeyActivationResponse::class.java)
    }

    /** Returns the new user's subscription URL, its referral bonus in MB and the app's limits. */
    suspend fun provisionFreeTier(context: Context): Triple<String, Int, AppLimits?> {
        val request = FreeProvisionRequest(DeviceIdentifier.get(context))
        val response = post(context, LoudeAPIConfig.INSTANCE.freeProvisionPath, gson.toJson(request), FreeProvisionResponse::class.java)
        val subUrl = response.subUrl
        // A response without success, or with an empty URL, throws the server's error text, or a
        // default message when the server sent none.
        if (!response.success || subUrl.isNullOrEmpty()) {
            throw KeyActivationException(response.error ?: "Не удалось получить подписку", null)
        }
        // A missing bonus counts as 0.
        return Triple(subUrl, response.bonusMb ?: 0, response.limits)
    }

    /** Activates a store purchase; the backend answers with the subscription and its expiry. */
    suspend fun activateStorePurchase(context: Context, productId: String, transactionId: String): StorePurchaseActivationResponse {
        val request = StorePurchaseActivationRequest(productId, transactionId, DeviceIdentifier.get(context))
        return post(context, LoudeAPIConfig.INSTANCE.storePurchaseActivationPath, gson.toJson(request), StorePurchaseActivationResponse::class.java)
    }

    /**
     * Posts the body to path on each base until one answers 2xx; that base is remembered as the
     * last good one. Otherwise the last failure is thrown, with the server's error text and status
     * when it answered.
     */
    private suspend fun <T> post(context: Context, path: String, body: String, type: Class<T>): T {
        val urls = EndpointResolver.makeEndpointURLs(context, path)
        // Fetched once, so every URL tried gets the same nonce and token. A null result sends no
        // attestation headers.
        val attestation = AttestationManager.getAttestationHeaders(context)
        return withContext(Dispatchers.IO) {
            // Thrown as it is when the resolver returns no URLs.
            var failure: Exception = KeyActivationException("Нет доступных серверов", null)
            for (url in urls) {
                try {
                    val builder = Request.Builder()
                        .url(url)
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .header("User-Agent", UserAgentBuilder.build())
                        .header(LoudeAPIConfig.INSTANCE.headerPla, platform(context))
                        .header(LoudeAPIConfig.INSTANCE.headerVer, appVersion(context))
                    attestation?.let { (nonce, token) ->
                        builder.header("X-Attest-Nonce", nonce).header("X-Attest-Token", token)
                    }
                    // use closes the response even when the code returns from inside it.
                    SharedHttpClients.direct.newCall(builder.build()).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        if (resp.isSuccessful) {
                            EndpointResolver.markBackendSuccess(context, url.removeSuffix(path))
                            // A 2xx body that Gson cannot parse throws inside the try, so the loop
                            // goes on to the next URL.
                            return@withContext gson.fromJson(text, type)
                        }
                        // A 503 with a non-JSON body gives "Ошибка сервера (503)". A parsed error
                        // text replaces that message.
                        val error = runCatching { gson.fromJson(text, ErrorBody::class.java)?.error }.getOrNull()
                        failure = KeyActivationException(error ?: "Ошибка сервера (${resp.code})", resp.code)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Endpoint failed: $url — ${e.message}")
                    // Network errors and any other exception are recorded, and the next URL is
                    // tried. Only the last failure is thrown.
                    failure = e
                }
            }
            throw failure
        }
    }

    /** Play Store installs report the Play platform value, any other install the standalone one. */
    private fun platform(context: Context): String {
        // Any failure of the lookup counts as no installer, which gives the standalone value.
        val installer = runCatching { context.packageManager.getInstallerPackageName(context.packageName) }.getOrNull()
        return if (installer == "com.android.vending") LoudeAPIConfig.INSTANCE.valPlaPS else LoudeAPIConfig.INSTANCE.valPlaSA
    }

    /**
     * Returns "1.0" when the version name cannot be read.
     */
    private fun appVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0"

    /**
     * Reads only the "error" field of a failure body.
     */
    private class ErrorBody(val error: String?)
}
