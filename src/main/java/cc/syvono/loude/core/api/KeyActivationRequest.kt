/*
 * Gson request body pairing an activation key with the device it is activated on.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class KeyActivationRequest(
    @SerializedName("key")
    val key: String,
    @SerializedName("device_id")
    val deviceId: String
)
