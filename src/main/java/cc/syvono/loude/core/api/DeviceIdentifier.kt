/*
 * Reads the id from private preferences, creating and saving a random UUID when none is stored.
 */
package cc.syvono.loude.core.api

import android.content.Context
import java.util.UUID

/**
 * A random id made on first use and kept for the life of the install (a hyphenated UUID).
 */
object DeviceIdentifier {
    private const val PREFS_NAME = "loude_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Synchronized so that two first callers cannot store different ids. apply updates the
     * in-memory value at once, so the next call finds it.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
