/*
 * Backs a settings screen with three observable states: referral data, a key-activation form and a
 * premium flag, alongside the shared traffic quota flow. On creation it starts an asynchronous
 * referral fetch and reads the premium flag at once. The referral fetch tries each resolved
 * endpoint in turn and falls back to a code built from the device identifier. Key activation uses
 * the text stored by updateKey. On success it saves the subscription and expiry, refreshes quota
 * status and turns on the premium flag. The version helpers read the installed package info and
 * return fixed defaults when that fails.
 */
package cc.syvono.loude.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.syvono.loude.core.api.DeviceIdentifier
import cc.syvono.loude.core.api.EndpointResolver
import cc.syvono.loude.core.api.KeyActivationClient
import cc.syvono.loude.core.api.LoudeAPIConfig
import cc.syvono.loude.core.api.LoudeUserManager
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.api.SharedHttpClients
import cc.syvono.loude.core.api.UserAgentBuilder
import cc.syvono.loude.core.billing.TrafficQuotaManager
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request

@HiltViewModel
class SettingsViewModel @Inject constructor(
    application: Application
) : AndroidViewModel(application) {

    private val _referral = MutableStateFlow(ReferralState())
    val referral: StateFlow<ReferralState> = _referral.asStateFlow()

    private val _keyActivation = MutableStateFlow(KeyActivationState())
    val keyActivation: StateFlow<KeyActivationState> = _keyActivation.asStateFlow()

    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    /**
     * Exposes TrafficQuotaManager's flow itself rather than a copy, so quota changes made
     * elsewhere reach the screen directly.
     */
    val quotaState = TrafficQuotaManager.quotaFlow

    init {
        // loadReferral sets isLoading before it launches, so the first emitted referral state
        // already shows loading; checkPremiumStatus runs synchronously on the calling thread.
        loadReferral()
        checkPremiumStatus()
    }

    private fun checkPremiumStatus() {
        _isPremium.value = PremiumManager.checkPremium(getApplication())
    }

    private fun loadReferral() {
        _referral.value = _referral.value.copy(isLoading = true)
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val deviceId = DeviceIdentifier.get(app)
                // Strips hyphens and keeps the first eight characters in upper case; for example
                // "ab12-cd34-ef56" becomes "AB12CD34", and a shorter identifier is kept whole.
                val localCode = deviceId.replace("-", "").take(8).uppercase()

                // Try API endpoints for referral data
                val endpoints = EndpointResolver.makeEndpointURLs(app, LoudeAPIConfig.INSTANCE.referralPath)
                val client = SharedHttpClients.direct

                // Endpoints are tried in order; a non-success status or a thrown exception moves
                // on to the next one, and the first success ends the loop.
                for (endpoint in endpoints) {
                    try {
                        val request = Request.Builder()
                            .url("$endpoint?device_id=$deviceId")
                            .method("GET", null)
                            .header("User-Agent", UserAgentBuilder.build())
                            .build()

                        Log.d("SettingsVM", "Fetching referral from: $endpoint")
                        // execute() blocks, so the call is moved to the IO dispatcher while state
                        // updates stay on the coroutine's own context.
                        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
                        response.use { resp ->
                            if (resp.isSuccessful) {
                                val body = resp.body?.string() ?: ""
                                Log.d("SettingsVM", "Referral API response: $body")
                                val gson = Gson()
                                val apiResponse = gson.fromJson(body, ReferralResponse::class.java)
                                
                                // A null or blank server code is replaced by the local code, and
                                // missing counts default to 0.
                                _referral.value = ReferralState(
                                    referralCode = apiResponse.referralCode?.takeIf { it.isNotBlank() } ?: localCode,
                                    referralCount = apiResponse.referralCount ?: 0,
                                    bonusMb = apiResponse.bonusMb ?: 0,
                                    isLoading = false
                                )
                                // Ends the whole coroutine, so the local fallback below is never
                                // applied over a server result.
                                return@launch
                            } else {
                                Log.w("SettingsVM", "Referral API error: ${resp.code}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("SettingsVM", "Referral endpoint failed: $endpoint — ${e.message}")
                    }
                }

                // Fallback to local code
                Log.d("SettingsVM", "Using local referral code: $localCode")
                // Reached only when the list was empty or every endpoint failed; count and bonus
                // keep the ReferralState defaults.
                _referral.value = ReferralState(
                    referralCode = localCode,
                    isLoading = false
                )
            } catch (e: Exception) {
                // Covers failures outside the per-endpoint handling, such as identifier lookup or
                // endpoint resolution, and rebuilds the same eight-character local code.
                Log.e("SettingsVM", "Failed to load referral", e)
                val app = getApplication<Application>()
                val code = DeviceIdentifier.get(app).replace("-", "").take(8).uppercase()
                _referral.value = ReferralState(referralCode = code, isLoading = false)
            }
        }
    }

    fun updateKey(newKey: String) {
        // Stores the raw text; trimming happens only in activateKey.
        _keyActivation.value = _keyActivation.value.copy(key = newKey)
    }

    fun activateKey() {
        val code = _keyActivation.value.key.trim()
        // Input that is empty or only whitespace is ignored, and the state stays as it was.
        if (code.isEmpty()) return

        // Clears the previous error and message so an old result is not shown while the new
        // request runs.
        _keyActivation.value = _keyActivation.value.copy(isLoading = true, error = null, message = null)
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val response = KeyActivationClient.activateKey(app, code)
                // The subscription URL and expiry are saved only when present, and the quota
                // refresh happens before the flag flips; the cleared key empties the input field.
                if (response.valid) {
                    response.subUrl?.let { LoudeUserManager.saveActivatedSubscription(app, it) }
                    response.expires?.let { PremiumManager.savePremiumExpiry(app, it) }
                    TrafficQuotaManager.refreshPremiumStatus(app)
                    _isPremium.value = true
                    _keyActivation.value = _keyActivation.value.copy(
                        isLoading = false,
                        message = "Ключ активирован! Премиум доступ подключён.",
                        error = null,
                        key = ""
                    )
                } else {
                    // The entered key is kept so it can be corrected, and the server's error is
                    // shown or the default text if it gave none.
                    _keyActivation.value = _keyActivation.value.copy(
                        isLoading = false,
                        error = response.error ?: "Недействительный ключ"
                    )
                }
            } catch (e: Exception) {
                // Any thrown exception is reported through the error field rather than propagated,
                // with a default text when it has no message.
                _keyActivation.value = _keyActivation.value.copy(
                    isLoading = false,
                    error = e.message ?: "Неизвестная ошибка"
                )
            }
        }
    }

    fun getAppVersion(): String {
        return try {
            val app = getApplication<Application>()
            val pkgInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            // Returns "1.0" when versionName is null or the package lookup throws.
            pkgInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    fun getAppBuild(): String {
        return try {
            val app = getApplication<Application>()
            val pkgInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            // Returns the full long version code as text, or "1" if the lookup throws.
            pkgInfo.longVersionCode.toString()
        } catch (e: Exception) {
            "1"
        }
    }
}
