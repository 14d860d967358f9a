package model

import org.json.JSONObject

/**
 * An event a module hands to the trigger paths, and that is handed back with the campaigns it
 * makes eligible.
 */
data class CampaignEvent(val name: String, val attributes: JSONObject)
