/*
 * Gson maps the snake_case JSON fields onto these nullable properties, so a response may omit any
 * of them.
 */
package cc.syvono.loude.ui.viewmodels

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ReferralResponse(
    @SerializedName("referral_code") val referralCode: String?,
    @SerializedName("referral_count") val referralCount: Int?,
    @SerializedName("bonus_mb") val bonusMb: Int?,
)
