/*
 * Sends the device's push token and id as one JSON POST to each resolved endpoint in turn,
 * stopping at the first 2xx response. Each request uses OkHttp's blocking execute, so the thread
 * of whatever dispatcher the caller uses waits through each attempt. The scope argument is not
 * used.
 */
package unnamed

import android.content.Context
import android.util.Log
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.api.EndpointResolver
import cc.syvono.loude.core.api.SharedHttpClients
import cc.syvono.loude.core.api.UserAgentBuilder
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Registers a new push token with the backend, base by base, until one accepts it.
 */
class PushTokenRegistrar(
    val context: Context,
    val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val body = Gson().toJson(mapOf("token" to token, "device_id" to DeviceIdentifier.get(context)))
            for (url in EndpointResolver.makeEndpointURLs(context, "/api/v1/push/token")) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .header("User-Agent", UserAgentBuilder.build())
                        .build()
                    // use closes every response; a non-2xx status falls through to the next URL
                    // without any log line.
                    SharedHttpClients.direct.newCall(request).execute().use { resp ->
                        if (resp.isSuccessful) {
                            Log.i("LoudeFCM", "Push token registered")
                            // Returns from invoke itself, after use has closed the response.
                            return
                        }
                    }
                } catch (e: Exception) {
                    Log.w("LoudeFCM", "Push token endpoint failed: $url — ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Catches failures before the loop, such as building the body or resolving the URLs;
            // if every URL fails, invoke simply returns.
            Log.e("LoudeFCM", "Push token registration failed", e)
        }
    }
}
