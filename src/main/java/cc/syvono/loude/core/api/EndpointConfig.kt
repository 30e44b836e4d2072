package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The remote endpoint list: services by name ("backend_api", "subscription_direct"), the
 * announcements and the flags. Gson leaves any absent part null.
 */
@Keep
data class EndpointConfig(
    @SerializedName("services") val services: Map<String, List<EndpointEntry>>?,
    @SerializedName("announcements") val announcements: List<Announcement>?,
    @SerializedName("flags") val flags: EndpointFlags?,
)
