package testmodel

import org.json.JSONObject

/**
 * A test in-app session: the campaign under test, its attributes, and when the session ends (epoch millis).
 */
data class TestInAppMeta(val campaignId: String, val attributes: JSONObject, val expiryTime: Long)
