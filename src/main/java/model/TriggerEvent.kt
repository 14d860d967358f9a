package model

import org.json.JSONObject

/**
 * A tracked event as the trigger paths match it: its name and attributes.
 */
data class TriggerEvent(val name: String, val attributes: JSONObject)
