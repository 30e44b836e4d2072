/*
 * Gson-mapped reply to key activation: valid is non-nullable, while sub_url, expires and error are
 * nullable.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class KeyActivationResponse(
    @SerializedName("valid")
    val valid: Boolean,
    @SerializedName("sub_url")
    val subUrl: String?,
    @SerializedName("expires")
    val expires: String?,
    @SerializedName("error")
    val error: String?
)
