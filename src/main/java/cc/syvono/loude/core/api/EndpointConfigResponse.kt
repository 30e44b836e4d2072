/*
 * Pairs a Gson-decoded success flag with the nested config object.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EndpointConfigResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("config") val config: EndpointConfig
)
