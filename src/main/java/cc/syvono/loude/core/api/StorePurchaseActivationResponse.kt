/*
 * Gson-mapped reply holding a success flag plus subscription URL, expiry and error strings, each
 * nullable for when the server omits it.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StorePurchaseActivationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("sub_url") val subUrl: String?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("error") val error: String?,
)
