/*
 * Helpers that read SDK state fresh from preferences or the user repository on every call, plus
 * JSON and id utilities.
 */
package utils

import android.app.NotificationManager
import android.content.Context
import java.util.UUID
import org.json.JSONObject
import repository.RepositoryProvider
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * JSON and SDK state helpers shared by the modules.
 */
object JsonUtils {
    /** The object's entries as a map, in key order. */
    fun toMap(json: JSONObject?): Map<String, Any> {
        // A null object gives an empty map.
        val map = LinkedHashMap<String, Any>()
        // Values are stored as JSONObject.get returns them: nested objects stay JSONObject and
        // arrays stay JSONArray.
        json?.keys()?.forEach { key -> map[key] = json.get(key) }
        return map
    }

    /** Whether the SDK is enabled for the instance (it is until turned off). */
    fun isSdkEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        preferences(context, sdkInstance).getBoolean("sdk_enabled", true)

    /** Whether the instance has a registered user, one with a unique id. */
    fun isUserRegistered(context: Context, sdkInstance: SdkInstance): Boolean =
        RepositoryProvider.getAccountRepository(sdkInstance).getUserRepository().getUniqueId(context) != null

    /** The app id of the instance. */
    fun getAppId(sdkInstance: SdkInstance): String = sdkInstance.instanceMeta.appId

    /** True when the app may post notifications. */
    fun isNotificationPermissionGranted(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    /** A new unique id for a request. */
    fun generateRequestId(): String = UUID.randomUUID().toString()
}
