/*
 * Retrofit interface for the update check: the current version code goes out as a query parameter,
 * and Gson fills UpdateInfo from the response.
 */
package unnamed

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import retrofit2.http.GET
import retrofit2.http.Query

/** The backend's update check. */
interface UpdaterApi {
    @GET("api/v1/app/update")
    suspend fun getLatestVersion(@Query("version_code") versionCode: Long): UpdateInfo
}

/**
 * Kept from shrinking so Gson can still build it from JSON.
 */
@Keep
data class UpdateInfo(
    @SerializedName("latest_version_name") val latestVersionName: String?,
    @SerializedName("latest_version_code") val latestVersionCode: Long,
)
