package inapp.storage.entity

import org.json.JSONObject

/**
 * A stored test in-app batch: its row id, its JSON and the time it was made (UTC text).
 */
class BatchEntity(val batchId: Long, val batchData: JSONObject, val category: String)

/**
 * A stored test in-app event: its row id, its campaign, when it happened (epoch millis) and its JSON.
 */
class EventEntity(val id: Long, val campaignId: String, val time: Long, val data: String)
