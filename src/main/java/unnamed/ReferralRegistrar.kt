/*
 * Registers a referral code with the backend by posting a JSON body holding the code and a device
 * identifier to each endpoint URL in order. The first successful response is logged,
 * ReferralSuccessTask runs on the main dispatcher, and the method returns without trying the rest.
 * A failing endpoint is logged as a warning and the next one is tried, while cancellation is
 * always rethrown.
 */
package unnamed

import android.util.Log

import cc.syvono.loude.MainActivity
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.api.EndpointResolver
import cc.syvono.loude.core.api.LoudeAPIConfig
import cc.syvono.loude.core.api.SharedHttpClients
import cc.syvono.loude.core.api.UserAgentBuilder

import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ReferralRegistrar(
    val activity: MainActivity,
    val referralCode: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val deviceId = DeviceIdentifier.get(activity)
            val referralPath = LoudeAPIConfig.INSTANCE.referralPath
            val urls = EndpointResolver.makeEndpointURLs(activity, referralPath)
            val client = SharedHttpClients.direct
            val gson = Gson()
            // Serialized once and reused as the body for every endpoint attempt.
            val body = gson.toJson(mapOf(
                "referral_code" to referralCode,
                "device_id" to deviceId
            ))

            // Try each endpoint in turn until one accepts the referral
            for (urlString in urls) {
                try {
                    val jsonMediaType = "application/json".toMediaType()
                    val req = Request.Builder()
                        .url(urlString)
                        .post(body.toRequestBody(jsonMediaType))
                        .header("User-Agent", UserAgentBuilder.build())
                        .build()
                    // execute blocks the calling thread, and use closes the response on every
                    // path, including the early return below; a non-success status falls through
                    // to the next URL.
                    client.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            Log.i("LoudeDeepLink", "Referral $referralCode registered successfully")
                            withContext(Dispatchers.Main, ReferralSuccessTask(activity))
                            // Leaves invoke entirely, so later URLs are not contacted after one
                            // success.
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Rethrown so a cancelled coroutine stops at once instead of moving on to the
                    // next endpoint.
                    if (e is CancellationException) throw e
                    // If every URL fails or returns a non-success status, these warnings are the
                    // only result.
                    Log.w("LoudeDeepLink", "Referral endpoint failed: $urlString — ${e.message}")
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Setup failures end here too; only cancellation is rethrown to the caller.
            Log.e("LoudeDeepLink", "Deep link referral failed", e)
        }
    }
}
