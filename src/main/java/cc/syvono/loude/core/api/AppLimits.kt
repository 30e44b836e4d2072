/*
 * Carries four Int limits decoded by Gson from JSON keys ending in _mb; each value must fit in an
 * Int.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AppLimits(
    @SerializedName("free_daily_limit_mb")     val freeDailyLimitMb: Int,
    @SerializedName("referral_bonus_mb")       val referralBonusMb: Int,
    @SerializedName("referral_max_bonus_mb")   val referralMaxBonusMb: Int,
    @SerializedName("limit_warning_mb")        val limitWarningMb: Int,
)
