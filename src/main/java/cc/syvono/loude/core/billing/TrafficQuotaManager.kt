/*
 * Keeps today's byte count in private preferences, stamped with the ISO date, and publishes it
 * with the limit in quotaFlow. addUsage adds bytes, saves them and recomputes the limit. It emits
 * on quotaExceeded while a non-premium user is at or over that limit. initialize reloads the
 * state, for instance after refreshPremiumStatus changes premium.
 */
package cc.syvono.loude.core.billing

import android.content.Context
import cc.syvono.loude.core.api.PremiumManager
import cc.syvono.loude.core.api.SecureStorageManager
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Today's traffic against the daily limit. The limit is the base from the backend's limits plus
 * the referral bonus (capped at the referral maximum); premium users are unlimited
 * (Long.MAX_VALUE). Usage starts again at zero each calendar day.
 */
object TrafficQuotaManager {
    private const val PREFS_NAME = "loude_traffic_quota"
    private const val KEY_DAY = "quota_day"
    private const val KEY_USED = "quota_used_bytes"
    // Used until the backend has sent its limits.
    private const val DEFAULT_BASE_MB = 500L
    private const val MB = 1024L * 1024L

    /**
     * Until initialize runs, this shows zero used against the default 500 MB.
     */
    private val _quotaFlow = MutableStateFlow(QuotaState(0L, DEFAULT_BASE_MB * MB))
    val quotaFlow: StateFlow<QuotaState> = _quotaFlow.asStateFlow()

    /**
     * One extra slot lets tryEmit succeed without suspending. An emission that nobody collects is
     * dropped.
     */
    private val _quotaExceeded = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    /** Today's used bytes, each time usage is counted while over the limit. */
    val quotaExceeded: Flow<Long> = _quotaExceeded.asSharedFlow()

    @Volatile
    private var isPremium = false

    fun setPremiumUser(premium: Boolean) {
        isPremium = premium
    }

    /** Loads today's usage (zero on a new day) and the current limit. */
    @Synchronized
    fun initialize(context: Context) {
        _quotaFlow.value = QuotaState(usedToday(context), getDailyLimitBytes(context))
    }

    fun refreshPremiumStatus(context: Context) {
        setPremiumUser(PremiumManager.checkPremium(context))
        // Premium is set first, so the reloaded limit reflects it.
        initialize(context)
    }

    fun getDailyLimitBytes(context: Context): Long {
        if (isPremium) return Long.MAX_VALUE
        val base = SecureStorageManager.load(context, "limit_base_mb")?.toLongOrNull() ?: DEFAULT_BASE_MB
        val bonus = SecureStorageManager.load(context, "traffic_referral_bonus_mb")?.toLongOrNull() ?: 0L
        val maxBonus = SecureStorageManager.load(context, "limit_referral_max_bonus_mb")?.toLongOrNull()
        // A missing or non-positive maximum leaves the bonus uncapped. For example, base 500,
        // bonus 300 and maximum 200 give 700 MB, which is 734003200 bytes.
        val cappedBonus = if (maxBonus != null && maxBonus > 0) minOf(bonus, maxBonus) else bonus
        return (base + cappedBonus) * MB
    }

    /** Counts bytes that passed the tunnel; over the limit, a free user's session must end. */
    @Synchronized
    fun addUsage(context: Context, bytes: Long) {
        val used = usedToday(context) + bytes
        // The date is rewritten on every call, so the first addition on a new day starts from zero
        // and replaces yesterday's count.
        prefs(context).edit().putString(KEY_DAY, LocalDate.now().toString()).putLong(KEY_USED, used).apply()
        val limit = getDailyLimitBytes(context)
        _quotaFlow.value = QuotaState(used, limit)
        // Emits again on every later addition while over the limit, not only the first time.
        if (!isPremium && used >= limit) {
            _quotaExceeded.tryEmit(used)
        }
    }

    private fun usedToday(context: Context): Long {
        val prefs = prefs(context)
        // A stored date other than today, or no date at all, counts as zero used.
        return if (prefs.getString(KEY_DAY, null) == LocalDate.now().toString()) prefs.getLong(KEY_USED, 0L) else 0L
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
