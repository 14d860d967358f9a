/*
 * Handles one SDK instance's in-app storage and server calls, all through that instance's database
 * and preferences. syncCampaigns replaces the stored campaigns while keeping their shown state,
 * and it also stores the global delay and any test session. The stats, test events and test
 * batches are rows in their own tables, read oldest first by _id. Uploads delete a row only after
 * the server accepts it.
 */
package inapp.storage

import android.content.ContentValues
import android.content.Context
import core.exception.DataException
import core.model.FailureResult
import inapp.storage.entity.BatchEntity
import inapp.storage.entity.EventEntity
import meta.CampaignMeta
import meta.CampaignState
import model.GlobalState
import model.StatsPayload
import network.RequestBuilder
import network.RequestType
import network.RestClient
import org.json.JSONObject
import repository.CampaignMapper
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import testmodel.TestInAppMeta
import utils.JsonUtils
import utils.TimeUtils

/**
 * The in-app module's stored data (delivery stats, campaigns, the test in-app session with its events
 * and batches) and its data server calls.
 */
class InAppRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * Prefix for every log line this class writes.
     */
    private val tag = "InApp_8.7.1_InAppRepository"

    /** Stores one stats batch; the row id, or -1 when it could not be stored. */
    fun writeStats(statsPayload: StatsPayload): Long {
        val values = ContentValues().apply {
            put("timestamp", statsPayload.timestamp)
            put("request_id", statsPayload.requestId)
            put("stats", statsPayload.statsJson.toString())
        }
        // The request id and timestamp go into their own columns so uploadStats can send them
        // apart from the stats JSON.
        return InstanceDatabase.get(context, sdkInstance).insert("inapp_stats", null, values)
    }

    /** Sends the stored stats batches to the data server, oldest first, deleting each one it accepts; stops at the first it refuses. */
    fun uploadStats() {
        val database = InstanceDatabase.get(context, sdkInstance)
        // Every row is read into memory and the cursor closed before any network call. Rows are
        // ordered by _id, which is insertion order.
        val rows = database.query("inapp_stats", null, null, null, null, null, "_id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // The column positions assume _id, timestamp, request_id and stats, in that order.
                it.getLong(0) to StatsPayload(it.getLong(1), it.getString(2), JSONObject(it.getString(3)))
            }.toList()
        }
        // Each batch is sent as its own request.
        for ((id, payload) in rows) {
            val body = JSONObject()
                .put("request_id", payload.requestId)
                .put("timestamp", payload.timestamp)
                .put("stats", payload.statsJson)
            val request = RequestBuilder(RestClient.uri(context, "/v1/inapp/stats", sdkInstance), RequestType.POST)
                .addHeader("appId", sdkInstance.instanceMeta.appId)
                .setRequestBody(body)
                .build()
            val response = RestClient.execute(request)
            // A refusal stops the loop. That row and every later row stay stored for the next
            // call.
            if (!response.isSuccessful) {
                sdkInstance.logger.log(1) { "$tag uploadStats() : stats not accepted: ${response.statusCode}" }
                return
            }
            // A row is deleted only after its batch was accepted.
            database.delete("inapp_stats", "_id = ?", arrayOf(id.toString()))
        }
    }

    /** The stored test in-app session, the latest one, null when there is none. */
    fun fetchTestInAppMeta(): TestInAppMeta? =
        InstanceDatabase.get(context, sdkInstance)
            .query("test_inapp_meta", null, null, null, null, null, "_id DESC", "1").use { cursor ->
                if (!cursor.moveToFirst()) null
                else TestInAppMeta(cursor.getString(1), JSONObject(cursor.getString(2)), cursor.getLong(3))
            }

    /**
     * A getter, so each use fetches the database from InstanceDatabase again.
     */
    private val database get() = InstanceDatabase.get(context, sdkInstance)

    /** Stores [meta] as the test in-app session, in place of any other. */
    fun saveTestInAppMeta(meta: TestInAppMeta) {
        // Deleting first keeps at most one session row stored.
        deleteTestInAppMeta()
        database.insert("test_inapp_meta", null, ContentValues().apply {
            put("campaign_id", meta.campaignId)
            put("attributes", meta.attributes.toString())
            put("expiry_time", meta.expiryTime)
        })
    }

    /** Deletes the stored test in-app sessions. */
    fun deleteTestInAppMeta() {
        // With no where clause, every stored session row is removed.
        database.delete("test_inapp_meta", null, null)
    }

    /** The stored campaign with the id, as JSON, null when there is none. */
    fun getCampaignById(campaignId: String): JSONObject? =
        database.query("inapp_campaigns", arrayOf("campaign"), "campaign_id = ?", arrayOf(campaignId), null, null, null)
            .use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    /** Deletes the stored campaigns whose expiry time (epoch seconds) has passed. */
    fun deleteExpiredCampaigns() {
        // The current time is cut to whole seconds, so 5_500 ms becomes "5" for the comparison.
        database.delete("inapp_campaigns", "expiry_time < ?", arrayOf((System.currentTimeMillis() / 1000).toString()))
    }

    /** Stores a test in-app event. */
    fun insertEvent(event: EventEntity) {
        database.insert("test_inapp_events", null, ContentValues().apply {
            put("campaign_id", event.campaignId)
            put("time", event.time)
            put("data", event.data)
        })
    }

    /** The oldest stored test in-app events, at most [limit]. */
    fun fetchEvents(limit: Int): List<EventEntity> =
        database.query("test_inapp_events", null, null, null, null, null, "_id", limit.toString()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .map { EventEntity(it.getLong(0), it.getString(1), it.getLong(2), it.getString(3)) }.toList()
        }

    /** Deletes the stored test in-app events; how many, or -1 when they could not be deleted. */
    fun deleteEvents(events: List<EventEntity>): Long = runCatching {
        // Builds one placeholder per event, so three events give "_id IN (?,?,?)". Any failure is
        // turned into -1.
        database.delete(
            "test_inapp_events", "_id IN (${events.joinToString(",") { "?" }})",
            events.map { it.id.toString() }.toTypedArray()
        ).toLong()
    }.getOrDefault(-1L)

    /** Stores a test in-app batch; the row id, or -1 when it could not be stored. */
    fun insertBatch(batch: BatchEntity): Long =
        database.insert("test_inapp_batches", null, ContentValues().apply {
            // The batch JSON is stored as text, and fetchBatches parses it back.
            put("batch_data", batch.batchData.toString())
            put("category", batch.category)
        })

    /** The oldest stored test in-app batches, at most [limit]. */
    fun fetchBatches(limit: Int): List<BatchEntity> =
        database.query("test_inapp_batches", null, null, null, null, null, "_id", limit.toString()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .map { BatchEntity(it.getLong(0), JSONObject(it.getString(1)), it.getString(2)) }.toList()
        }

    /** Deletes a stored test in-app batch. */
    fun deleteBatch(batch: BatchEntity) {
        // Deletes by the batch's row id only.
        database.delete("test_inapp_batches", "_id = ?", arrayOf(batch.batchId.toString()))
    }

    /**
     * Sends a test in-app batch to the data server; a failure result when it refuses, null when it
     * takes it. Throws DataException while the SDK is disabled.
     */
    fun uploadBatch(context: Context, batchId: Long, data: JSONObject, baseRequestMeta: JSONObject): FailureResult? {
        // Checked before the request is built, so nothing is sent while the SDK is disabled.
        if (!JsonUtils.isSdkEnabled(context, sdkInstance)) throw DataException("SDK disabled")
        // The server receives the batch id, the request meta and the batch data together.
        val body = JSONObject().put("batch_id", batchId).put("meta", baseRequestMeta).put("batch", data)
        val request = RequestBuilder(RestClient.uri(context, "/v1/inapp/test", sdkInstance), RequestType.POST)
            .addHeader("appId", sdkInstance.instanceMeta.appId)
            .setRequestBody(body)
            .build()
        // Only the success flag is read. The response body is not looked at.
        return if (RestClient.execute(request).isSuccessful) null else FailureResult()
    }

    /**
     * Takes the account's campaigns (with their payloads), the app-wide delay between two in-apps and
     * the test session, if any, from the data server: campaigns stored here keep their shown state, new
     * ones start unshown, and those the server no longer has are removed. The campaigns, highest
     * priority first, or null when the server did not answer.
     */
    fun syncCampaigns(): List<CampaignMeta>? {
        // A GET to the meta path, identified by the instance's app id header.
        val request = RequestBuilder(RestClient.uri(context, "/v1/inapp/meta", sdkInstance), RequestType.GET)
            .addHeader("appId", sdkInstance.instanceMeta.appId)
            .build()
        val response = RestClient.execute(request)
        sdkInstance.logger.log { "$tag syncCampaigns() : ${response.statusCode}" }
        // On an unsuccessful answer nothing is stored or changed.
        if (!response.isSuccessful) return null
        val body = JSONObject(response.body)
        // optLong gives 0 when the server sends no "global_delay", which stores a delay of 0.
        preferences(context, sdkInstance).edit().putLong("inapp_global_delay", body.optLong("global_delay")).apply()
        // A session in the answer replaces any stored one through saveTestInAppMeta.
        body.optJSONObject("test_session")?.let {
            saveTestInAppMeta(TestInAppMeta(it.getString("campaignId"), it.getJSONObject("attributes"), it.getLong("expiryTime")))
        }
        val db = database
        // The shown states are read before the delete below, so the counts survive the rewrite.
        val states = db.query("inapp_campaigns", arrayOf("campaign_id", "campaign"), null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .associate { it.getString(0) to JSONObject(it.getString(1)).getJSONObject("state") }
        }
        val campaigns = body.getJSONArray("campaigns")
        // The delete and the inserts run in one transaction. A JSON error from any campaign rolls
        // everything back, and the old campaigns stay stored.
        db.beginTransaction()
        try {
            db.delete("inapp_campaigns", null, null)
            val synced = (0 until campaigns.length()).map { i ->
                val campaign = campaigns.getJSONObject(i)
                val meta = campaign.getJSONObject("meta")
                // Example: A is stored with showCount 2 and the server sends A and B. A keeps 2
                // and B starts at 0 and 0. A stored campaign C that the server omits is gone after
                // the delete.
                campaign.put("state", states[meta.getString("campaignId")] ?: stateToJson(CampaignState(0, 0)))
                db.insert("inapp_campaigns", null, ContentValues().apply {
                    put("campaign_id", meta.getString("campaignId"))
                    // The expiry is copied to its own column so deleteExpiredCampaigns can filter
                    // on it.
                    put("expiry_time", meta.getLong("expiryTime"))
                    put("campaign", campaign.toString())
                })
                // The returned list follows the server's array order.
                CampaignMapper().map(campaign)
            }
            // Marked successful only after every campaign was inserted.
            db.setTransactionSuccessful()
            return synced
        } finally {
            // Ends the transaction on every path. Without the success mark the changes are
            // discarded.
            db.endTransaction()
        }
    }

    /**
     * Stores the state in the same JSON shape syncCampaigns keeps under "state".
     */
    private fun stateToJson(state: CampaignState) =
        JSONObject().put("showCount", state.showCount).put("lastShowTime", state.lastShowTime)

    /** Stores the campaign's new shown state. */
    fun updateCampaignState(campaignId: String, state: CampaignState) {
        // A campaign that is not stored is skipped.
        val campaign = getCampaignById(campaignId) ?: return
        // The stored JSON is read, its "state" replaced and the whole campaign written back.
        val values = ContentValues().apply { put("campaign", campaign.put("state", stateToJson(state)).toString()) }
        database.update("inapp_campaigns", values, "campaign_id = ?", arrayOf(campaignId))
    }

    /** The app-wide in-app state now: when an in-app was last shown and the delay to keep after it. */
    fun globalState(): GlobalState = preferences(context, sdkInstance).let {
        // Each value defaults to 0 when nothing was saved, so before any show or sync there is no
        // last show and no delay.
        GlobalState(it.getLong("inapp_last_show_time", 0), it.getLong("inapp_global_delay", 0), TimeUtils.currentSeconds())
    }

    /** Keeps when an in-app was last shown (epoch seconds). */
    fun saveLastShowTime(time: Long) {
        // apply writes asynchronously, so the call returns before the value reaches disk.
        preferences(context, sdkInstance).edit().putLong("inapp_last_show_time", time).apply()
    }
}
