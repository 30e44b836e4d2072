/*
 * One endpoint URL whose priority and tier stay null when their JSON keys are absent.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EndpointEntry(
    @SerializedName("url") val url: String,
    @SerializedName("priority") val priority: Int?,
    @SerializedName("tier") val tier: Int?,
)
