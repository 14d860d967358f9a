package utils

import android.app.NotificationManager
import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * JSON and SDK state helpers shared by the modules.
 */
object JsonUtils {
    fun toMap(json: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        json.keys().forEach { key -> map[key] = json.get(key) }
        return map
    }

    /** True when the app may post notifications. */
    fun isNotificationPermissionGranted(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    /** A new unique id for a request. */
    fun generateRequestId(): String = UUID.randomUUID().toString()
}
