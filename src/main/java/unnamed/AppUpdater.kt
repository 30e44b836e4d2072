/*
 * Asks UpdaterApi for the latest version and hands back its UpdateInfo only when that version is
 * newer. Any exception is logged and turns into null.
 */
package unnamed

import android.util.Log
import javax.inject.Inject

interface AppUpdater {
    /** The newer version the backend offers, or null when this one is current or the check failed. */
    suspend fun checkForUpdate(currentVersionCode: Long): UpdateInfo?
}

class AppUpdaterImpl @Inject constructor(
    private val api: UpdaterApi,
) : AppUpdater {
    override suspend fun checkForUpdate(currentVersionCode: Long): UpdateInfo? =
        try {
            // Example: current 42 with 42 offered gives null; 43 offered gives the info.
            api.getLatestVersion(currentVersionCode).takeIf { it.latestVersionCode > currentVersionCode }
        } catch (e: Exception) {
            Log.w("AppUpdater", "Update check failed: ${e.message}")
            null
        }
}
