/*
 * Collects attributes in insertion order and gives them out as a copied map or as a JSONObject.
 */
package sdk.properties

import org.json.JSONObject

/**
 * The attributes tracked with an event, in the order they were added.
 */
class EventAttributes {
    private val attributes = LinkedHashMap<String, Any>()

    fun addAttribute(name: String, value: Any?): EventAttributes {
        // Null values are skipped. A repeated name overwrites the value but keeps its first
        // position: adding a=1, b=2, a=3 gives {a=3, b=2}.
        if (value != null) attributes[name] = value
        return this
    }

    /**
     * Returns a copy, so changes the caller makes never reach this builder.
     */
    fun toMap(): Map<String, Any> = LinkedHashMap(attributes)

    fun build(): JSONObject = JSONObject(attributes as Map<*, *>)
}
