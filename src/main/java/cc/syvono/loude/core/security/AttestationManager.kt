/*
 * Gets a Play Integrity token tied to a server-issued nonce, and offers a one-time warmup.
 * getAttestationHeaders first calls fetchNonce, which POSTs an empty JSON object to each resolved
 * endpoint in turn. It then asks for a token with that nonce and returns the nonce and token as a
 * pair. warmup creates an integrity manager once per install, remembering this in private shared
 * preferences.
 */
package cc.syvono.loude.core.security

import android.content.Context
import androidx.core.content.edit
import cc.syvono.loude.core.api.EndpointResolver
import cc.syvono.loude.core.api.SharedHttpClients
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AttestationManager {
    private const val PREFS_NAME = "loude_attestation_prefs"

    private const val KEY_WARMUP_DONE = "warmup_done"

    /**
     * Returns null when no endpoint resolves or every call fails. A JSON parse error is caught for
     * that URL alone, so the next endpoint is still tried.
     */
    private suspend fun fetchNonce(context: Context): String? {
        val urls = EndpointResolver.makeEndpointURLs(context, "/api/v1/attest/nonce")
        if (urls.isEmpty()) return null

        val client = SharedHttpClients.fronted
        val body = "{}".toRequestBody("application/json".toMediaType())

        // Endpoints are tried in turn; the first successful reply with a body decides the result.
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).post(body).build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()
                            ?.let { return JSONObject(it).optString("nonce", null) }
                    }
                }
            }
            catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Any null nonce or token-request exception yields null, so callers get a pair only when both
     * steps succeed.
     */
    suspend fun getAttestationHeaders(context: Context): Pair<String, String>? =
        withContext(Dispatchers.IO) {
            try {
                val nonce = fetchNonce(context) ?: return@withContext null
                val app = context.applicationContext
                val integrityManager = IntegrityManagerFactory.create(app)

                val result = integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder().setNonce(nonce).build()
                )

                val tokenResponse = result.await()
                val token = tokenResponse.token()
                Pair(nonce, token)
            }
            catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    suspend fun warmup(context: Context) =
        withContext(Dispatchers.IO) {
            try {
                val prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Once the flag is set, later calls return without touching the integrity API.
                if (prefs.getBoolean(KEY_WARMUP_DONE, false)) return@withContext

                val app = context.applicationContext
                IntegrityManagerFactory.create(app)

                // The flag is written only after create returns, so an exception leaves it unset
                // and a later call tries again.
                prefs.edit {
                    putBoolean(KEY_WARMUP_DONE, true)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
}
