/*
 * Keeps an instance's inbox messages as rows of the inbox_messages table and gets that instance's
 * database from InstanceDatabase.get on every call. A message starts with is_clicked 0, and
 * markClicked sets it to 1. getMessages turns the column back into a Boolean by testing for 1, and
 * getUnClickedCount counts the rows still at 0. Rows are addressed by _id: addMessage returns it,
 * and markClicked and deleteMessage take it.
 */
package inbox

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import inboxmodel.InboxMessage
import sdk.SdkInstance
import sdk.storage.InstanceDatabase

/**
 * The inbox messages of an SDK instance, kept in its instance database.
 */
object InboxStore {
    /** Stores a new, unclicked message; its id, or -1 when the insert failed. */
    fun addMessage(context: Context, sdkInstance: SdkInstance, campaignId: String, action: String, payload: String): Long {
        val values = ContentValues().apply {
            put("campaign_id", campaignId)
            put("action", action)
            put("is_clicked", 0)
            put("payload", payload)
        }
        return InstanceDatabase.get(context, sdkInstance).insert("inbox_messages", null, values)
    }

    /** All the stored messages, oldest first. */
    fun getMessages(context: Context, sdkInstance: SdkInstance): List<InboxMessage> {
        val messages = ArrayList<InboxMessage>()
        // The rows are read in ascending _id order, and use closes the cursor even when a column
        // lookup throws.
        InstanceDatabase.get(context, sdkInstance)
            .query("inbox_messages", null, null, null, null, null, "_id")
            .use { cursor ->
                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow throws when a column is missing, so a table without
                    // these columns fails instead of yielding wrong fields. A stored is_clicked
                    // other than 1 reads as not clicked.
                    messages.add(
                        InboxMessage(
                            cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("action")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_clicked")) == 1,
                            cursor.getString(cursor.getColumnIndexOrThrow("payload"))
                        )
                    )
                }
            }
        return messages
    }

    /** Marks the message with [id] clicked. */
    fun markClicked(context: Context, sdkInstance: SdkInstance, id: Long) {
        val values = ContentValues().apply { put("is_clicked", 1) }
        // An id that matches no row updates nothing and raises no error.
        InstanceDatabase.get(context, sdkInstance)
            .update("inbox_messages", values, "_id = ?", arrayOf(id.toString()))
    }

    /** How many stored messages are not clicked. */
    fun getUnClickedCount(context: Context, sdkInstance: SdkInstance): Long =
        DatabaseUtils.queryNumEntries(InstanceDatabase.get(context, sdkInstance), "inbox_messages", "is_clicked = ?", arrayOf("0"))

    /** Deletes the message with [id]. */
    fun deleteMessage(context: Context, sdkInstance: SdkInstance, id: Long) {
        // As with markClicked, an unknown id deletes nothing and does not fail.
        InstanceDatabase.get(context, sdkInstance).delete("inbox_messages", "_id = ?", arrayOf(id.toString()))
    }
}
