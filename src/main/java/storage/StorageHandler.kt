/*
 * Removes every key from the instance's preferences except a fixed kept set. resetData and
 * clearData do the same thing.
 */
package storage

import android.content.Context
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * The instance's key-values: resetting or clearing keeps only the SDK state, the authorities and
 * the user's attributes, which their own handlers look after.
 */
object StorageHandler {
    /**
     * These names must match the keys written by LocalRepository and read by
     * JsonUtils.isSdkEnabled; a key renamed there would be cleared here.
     */
    private val kept = setOf("sdk_enabled", "authorities", "authorities_last_update_time", "user_attributes")

    fun resetData(context: Context, sdkInstance: SdkInstance) = clearData(context, sdkInstance)

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        val preferences = preferences(context, sdkInstance)
        val editor = preferences.edit()
        // The keys come from a snapshot of the preferences, and all removals go through one editor
        // that is applied once.
        preferences.all.keys.filter { it !in kept }.forEach { editor.remove(it) }
        editor.apply()
    }
}
