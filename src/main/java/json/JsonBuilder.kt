package json

import org.json.JSONObject

/**
 * Builds a JSONObject with chained puts.
 */
class JsonBuilder(private val json: JSONObject = JSONObject()) {
    fun put(key: String, value: Any?): JsonBuilder {
        json.put(key, value)
        return this
    }

    fun build(): JSONObject = json
}
