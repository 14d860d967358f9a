package utils

import org.json.JSONObject

/**
 * JSON and SDK state helpers shared by the modules.
 */
object JsonUtils {
    fun toMap(json: JSONObject?): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        json?.keys()?.forEach { key -> map[key] = json.get(key) }
        return map
    }
}
