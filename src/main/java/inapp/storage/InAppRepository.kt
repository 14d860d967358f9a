package inapp.storage

import android.content.ContentValues
import android.content.Context
import model.StatsPayload
import network.RequestBuilder
import network.RequestType
import network.RestClient
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import testmodel.TestInAppMeta

/**
 * The in-app module's stored data (delivery stats, the test in-app session) and its data server calls.
 */
class InAppRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.7.1_InAppRepository"

    /** Stores one stats batch; the row id, or -1 when it could not be stored. */
    fun writeStats(statsPayload: StatsPayload): Long {
        val values = ContentValues().apply {
            put("timestamp", statsPayload.timestamp)
            put("request_id", statsPayload.requestId)
            put("stats", statsPayload.statsJson.toString())
        }
        return InstanceDatabase.get(context, sdkInstance).insert("inapp_stats", null, values)
    }

    /** Sends the stored stats batches to the data server, oldest first, deleting each one it accepts; stops at the first it refuses. */
    fun uploadStats() {
        val database = InstanceDatabase.get(context, sdkInstance)
        val rows = database.query("inapp_stats", null, null, null, null, null, "_id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                it.getLong(0) to StatsPayload(it.getLong(1), it.getString(2), JSONObject(it.getString(3)))
            }.toList()
        }
        for ((id, payload) in rows) {
            val body = JSONObject()
                .put("request_id", payload.requestId)
                .put("timestamp", payload.timestamp)
                .put("stats", payload.statsJson)
            val request = RequestBuilder(RestClient.uri(context, "/v1/inapp/stats"), RequestType.POST)
                .addHeader("appId", sdkInstance.instanceMeta.appId)
                .setRequestBody(body)
                .build()
            val response = RestClient.execute(request)
            if (!response.isSuccessful) {
                sdkInstance.logger.log(1) { "$tag uploadStats() : stats not accepted: ${response.statusCode}" }
                return
            }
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
}
