package cc.syvono.loude.core.api

import android.content.Context
import android.util.Log
import cc.syvono.loude.core.billing.TrafficQuotaManager

object LoudeUserManager {

    private const val TAG = "LoudeUserManager"
    private const val SUB_URL_KEY = "loude_subscription_url"
    private const val BACKUP_PREFS = "loude_sub_backup"
    private const val BACKUP_KEY = "sub_url"

    /**
     * Load subscription URL from encrypted storage with plain SharedPreferences fallback.
     * If the plain backup recovers it, also restore it to encrypted storage.
     */
    private fun loadSubscriptionURL(context: Context): String? {
        val url = SecureStorageManager.load(context, SUB_URL_KEY)
        if (url != null) return url

        val backupURL = try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE).getString(BACKUP_KEY, null)
        } catch (e: Exception) {
            null
        }

        if (backupURL != null) {
            Log.i(TAG, "Recovered sub_url from plain backup")
            // Writes the recovered URL back into encrypted storage, so the next load finds it
            // there without reading the plain backup.
            SecureStorageManager.save(context, SUB_URL_KEY, backupURL)
        }

        return backupURL
    }

    /**
     * Ensures the user is provisioned in RemnaWave and returns the Subscription URL.
     * If not provisioned yet, this provisions a new free tier user.
     */
    suspend fun ensureSubscriptionURL(context: Context): String {
        val existingURL = loadSubscriptionURL(context)

        if (existingURL != null) {
            // A user who is not premium, while direct routing is forced for everyone, is moved
            // onto the direct subscription URL. The new URL is saved only when it differs from the
            // stored one. Premium users keep the URL they have.
            if (EndpointResolver.shouldForceDirectForAll(context, true) && !PremiumManager.checkPremium(context)) {
                val direct = EndpointResolver.directSubscriptionURL(context, true)
                if (direct != null && direct != existingURL) {
                    saveActivatedSubscription(context, direct)
                    return direct
                }
            }
            return existingURL
        }

        EndpointResolver.directSubscriptionURL(context)?.let { direct ->
            saveActivatedSubscription(context, direct)
            return direct
        }

        Log.i(TAG, "No subscription URL found, provisioning new free tier user...")
        try {
            // Any failure here is logged and rethrown, so callers see the provisioning error and
            // nothing is saved.
            val (subscriptionUrl, bonusMb, limits) = KeyActivationClient.provisionFreeTier(context)
            Log.i(TAG, "Successfully provisioned: $subscriptionUrl")

            limits?.let { saveLimits(context, it) }
            // Stores the bonus as a whole number of megabytes.
            SecureStorageManager.save(
                context,
                "traffic_referral_bonus_mb",
                bonusMb.toInt().toString()
            )
            // The limit shown and counted follows the limits and bonus just saved.
            TrafficQuotaManager.initialize(context)

            saveActivatedSubscription(context, subscriptionUrl)
            return subscriptionUrl
        } catch (e: Exception) {
            Log.e(TAG, "Failed to provision free tier", e)
            throw e
        }
    }

    fun getSavedSubscriptionURL(context: Context): String? = loadSubscriptionURL(context)

    fun isProvisioned(context: Context): Boolean = getSavedSubscriptionURL(context) != null

    fun reset(context: Context) {
        SecureStorageManager.delete(context, SUB_URL_KEY)
        try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE).edit().remove(BACKUP_KEY).apply()
        } catch (e: Exception) { }
    }

    /**
     * Writes to both stores, so loadSubscriptionURL can recover from the plain backup if the
     * encrypted read returns null. Failures writing the backup are ignored.
     */
    fun saveActivatedSubscription(context: Context, url: String) {
        SecureStorageManager.save(context, SUB_URL_KEY, url)
        try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE).edit().putString(BACKUP_KEY, url).apply()
        } catch (e: Exception) { }
    }

    fun saveLimits(context: Context, limits: AppLimits) {
        SecureStorageManager.save(context, "limit_base_mb", limits.freeDailyLimitMb.toString())
        SecureStorageManager.save(context, "limit_referral_bonus_mb", limits.referralBonusMb.toString())
        SecureStorageManager.save(context, "limit_referral_max_bonus_mb", limits.referralMaxBonusMb.toString())
        SecureStorageManager.save(context, "limit_warning_mb", limits.limitWarningMb.toString())
    }

    /**
     * Validates the stored subscription URL by fetching config once.
     * If invalid (404/403/502/503), reprovisions once. No nested recursive retries.
     */
    suspend fun validateAndReprovisionIfNeeded(context: Context): String {
        val subURL = loadSubscriptionURL(context) ?: return ensureSubscriptionURL(context)

        try {
            // If subscription config is valid, keep existing subscription URL.
            RemnaWaveClient.fetchConfig(context, subURL)
            return subURL
        } catch (e: Exception) {
            val statusCode = when (e) {
                is KeyActivationException -> e.statusCode
                is RemnaWaveException -> e.statusCode
                else -> null
            }

            // Only these status codes mean the stored subscription is no longer usable. On any of
            // them, local storage is cleared and a replacement is obtained.
            val shouldReset = statusCode == 404 || statusCode == 403 || statusCode == 502 || statusCode == 503
            if (shouldReset) {
                Log.e(TAG, "Saved URL invalid (status $statusCode), reprovisioning...")
                // Clears both stores so that ensureSubscriptionURL below does not return the
                // rejected URL again.
                reset(context)
                // Try a direct subscription URL first.
                EndpointResolver.directSubscriptionURL(context, true)?.let { direct ->
                    saveActivatedSubscription(context, direct)
                    return direct
                }
                // Fallback: ensureSubscriptionURL provisions a new free tier user.
            } else {
                // Any other HTTP status goes to the caller. A failure with no status, such as a
                // network error, keeps the stored URL, so going offline never wipes the
                // subscription.
                if (statusCode != null) {
                    throw e
                }
                Log.e(TAG, "Network error validating sub: ${e.message}")
                return subURL
            }
        }

        // Reprovision once
        val newURL = ensureSubscriptionURL(context)

        // If newURL is same as old (meaning ensureSubscriptionURL didn't reset but returned existing),
        // we should check it once more to ensure it's valid, then fail if not.
        if (newURL == subURL) {
            // Gets the same URL back if the stores were not cleared. It is checked once more, and
            // if it fails again an exception is thrown instead of another reprovision.
            try {
                RemnaWaveClient.fetchConfig(context, newURL)
            } catch (e: Exception) {
                val code = when (e) {
                    is KeyActivationException -> e.statusCode
                    is RemnaWaveException -> e.statusCode
                    else -> null
                }
                // If the backend returned invalid user again, we must stop retrying.
                throw Exception("Backend returned invalid existing user (status $code)")
            }
        }

        return newURL
    }
}
