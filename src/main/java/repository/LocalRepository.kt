/*
 * Keeps the core's device-side data: the authority list as JSON text and its update time as a long
 * in the instance's preferences, and the unsent events in the instance database. fetchAuthorities
 * goes through RemoteRepository and stores the update time only when the server answered, so a
 * failed fetch keeps the previous time. It does not store the fetched list; storeAuthorities does
 * that. clearData runs resetData and then logs the user out.
 */
package repository

import android.content.Context
import entity.Authority
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sdk.storage.preferences

/**
 * The core's data on this device: the authority list with its last update time, and the tracked
 * events not yet sent.
 */
class LocalRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    private val preferences = preferences(context, sdkInstance)

    /** The stored authorities in stored order; empty when none are stored. */
    fun getAuthorities(): List<Authority> {
        // The "[]" default makes the nothing-stored case parse to an empty list. Every element
        // must carry both keys, or getJSONObject/getString throws.
        val array = JSONArray(preferences.getString(AUTHORITIES, "[]"))
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { Authority(it.getString("authority"), it.getBoolean("isBlocked")) }
        }
    }

    /** Replaces the stored authority list. */
    fun storeAuthorities(authorities: List<Authority>) {
        val array = JSONArray()
        // Each authority becomes {"authority", "isBlocked"}, the same shape getAuthorities reads
        // back.
        authorities.forEach { array.put(JSONObject().put("authority", it.authority).put("isBlocked", it.isBlocked)) }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(AUTHORITIES, array.toString()).apply()
    }

    /** When the authorities were last fetched, -1 if never. */
    fun getAuthoritiesLastUpdateTime(): Long = preferences.getLong(AUTHORITIES_UPDATE_TIME, -1L)

    /**
     * Asks the data server for authorities, reporting the blocked ones; on an answer, [updateTime]
     * becomes the last update time. Empty when the server does not answer.
     */
    fun fetchAuthorities(updateTime: Long, blockedAuthorities: List<String>): List<Authority> {
        // A null answer returns an empty list and leaves the stored time untouched.
        val authorities = RemoteRepository(context, sdkInstance).fetchAuthorities(blockedAuthorities) ?: return emptyList()
        preferences.edit().putLong(AUTHORITIES_UPDATE_TIME, updateTime).apply()
        return authorities
    }

    /** Drops the tracked events that were not sent. */
    fun resetData() {
        // A null where clause deletes every row of the events table.
        InstanceDatabase.get(context, sdkInstance).delete("events", null, null)
    }

    /** Removes the user's data kept by the core. */
    fun clearData() {
        resetData()
        // The events are dropped before the logout.
        AccountRepository(sdkInstance).getUserRepository().logout(context)
    }

    /**
     * These key names also appear in StorageHandler's kept set, which is why clearing the
     * preferences there leaves them alone.
     */
    private companion object {
        const val AUTHORITIES = "authorities"
        const val AUTHORITIES_UPDATE_TIME = "authorities_last_update_time"
    }
}
