/*
 * Gson body for a free-provisioning request keyed by device ID, with an optional referral code.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FreeProvisionRequest(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("referral_code")
    val referralCode: String? = null
)
