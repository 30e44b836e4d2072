/*
 * Holds one announcement decoded by Gson, each property bound to a snake_case JSON key, with
 * created_at kept as a raw String.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Announcement(
    @SerializedName("id")         val id: Int,
    @SerializedName("title")      val title: String,
    @SerializedName("message")    val message: String,
    @SerializedName("type")       val type: String,
    @SerializedName("created_at") val createdAt: String,
)
