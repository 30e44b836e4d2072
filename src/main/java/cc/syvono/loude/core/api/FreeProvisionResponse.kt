/*
 * Gson-mapped reply to a free-provisioning request; every field but success is nullable, so
 * callers must null-check sub_url, error, bonus and limits.
 */
package cc.syvono.loude.core.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FreeProvisionResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("sub_url")
    val subUrl: String?,
    @SerializedName("is_new")
    val isNew: Boolean?,
    @SerializedName("error")
    val error: String?,
    @SerializedName("bonus_mb")
    val bonusMb: Int?,
    @SerializedName("limits")
    val limits: AppLimits?
)
