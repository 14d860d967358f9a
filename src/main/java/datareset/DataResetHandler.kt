/*
 * Reads every row of the instance's events table in _id order into a JSON array of name,
 * attributes and time, and reports the array through RemoteRepository. Only when the report
 * succeeds are the read rows deleted, so failed reports leave them for a later call.
 */
package datareset

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import repository.RemoteRepository
import sdk.SdkInstance
import sdk.storage.InstanceDatabase

/**
 * Why data is being reset.
 */
enum class DataActionType {
    DELETE_USER,
    LOGOUT,
    APP_BACKGROUND
}

/**
 * Flushes the instance's pending data before an account action or when the app goes to the
 * background: the tracked events, with the user's attributes and push token, are sent to the data
 * server and, once it has them, removed here.
 */
object DataResetHandler {
    fun resetData(context: Context, sdkInstance: SdkInstance, actionType: DataActionType) {
        sdkInstance.logger.log { "Core_DataResetHandler resetData() : $actionType" }
        val database = InstanceDatabase.get(context, sdkInstance)
        val events = JSONArray()
        // Stays -1 when the table is empty, so the delete matches "_id <= -1" and removes nothing.
        var lastId = -1L
        // Ordering by _id makes the last row read the largest id, so "_id <= lastId" deletes
        // exactly the rows sent and keeps rows added afterwards with higher ids.
        database.query("events", arrayOf("_id", "name", "attributes", "time"), null, null, null, null, "_id").use {
            while (it.moveToNext()) {
                lastId = it.getLong(0)
                // The attributes column must hold JSON object text; otherwise the JSONException
                // leaves this method and nothing is reported or deleted.
                events.put(JSONObject().put("name", it.getString(1)).put("attributes", JSONObject(it.getString(2))).put("time", it.getLong(3)))
            }
        }
        // A false result deletes nothing, and the same rows are read again next time.
        if (RemoteRepository(context, sdkInstance).reportEvents(events)) {
            database.delete("events", "_id <= ?", arrayOf(lastId.toString()))
        }
    }
}
