package model

import org.json.JSONObject

/**
 * One stored batch of delivery stats: when it was written (epoch millis), its request id, and the
 * stats by campaign id.
 */
data class StatsPayload(val timestamp: Long, val requestId: String, val statsJson: JSONObject)
