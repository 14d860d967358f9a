/*
 * Each put writes into the wrapped JSONObject and returns the same builder, so calls chain.
 */
package json

import org.json.JSONObject

/**
 * Builds a JSONObject with chained puts.
 */
class JsonBuilder(private val json: JSONObject = JSONObject()) {
    fun put(key: String, value: Any?): JsonBuilder {
        // JSONObject.put with a null value removes the key instead of storing null.
        json.put(key, value)
        return this
    }

    /** Puts a string. */
    fun putString(key: String, value: String) = put(key, value)

    /** Puts a boolean. */
    fun putBoolean(key: String, value: Boolean) = put(key, value)

    /** Puts an object. */
    fun putJsonObject(key: String, value: JSONObject) = put(key, value)

    /**
     * Hands back the wrapped object itself, so later puts on this builder still change it.
     */
    fun build(): JSONObject = json
}
