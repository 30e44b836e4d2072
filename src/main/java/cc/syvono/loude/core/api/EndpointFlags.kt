/*
 * Holds one optional flag, null when force_direct_for_all is absent.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EndpointFlags(
    @SerializedName("force_direct_for_all") val forceDirectForAll: Boolean?,
)
