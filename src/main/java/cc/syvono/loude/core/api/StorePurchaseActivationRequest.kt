/*
 * Gson-mapped request body naming a store purchase's product, transaction and device identifiers;
 * @Keep preserves it through shrinking.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StorePurchaseActivationRequest(
    @SerializedName("product_id") val productId: String,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("device_id") val deviceId: String,
)
