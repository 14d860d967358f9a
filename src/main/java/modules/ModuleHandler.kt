/*
 * Empties every table of the instance database except events and SQLite's bookkeeping tables, then
 * syncs the in-app campaign meta again.
 */
package modules

import android.content.Context
import inapp.delivery.StorageProvider
import sdk.SdkInstance
import sdk.storage.InstanceDatabase

/**
 * The feature modules' data: every table of the instance database but the core's events. Once
 * cleared, the in-app campaigns are synced again, so the campaign cache follows storage.
 */
object ModuleHandler {
    fun clear(context: Context, sdkInstance: SdkInstance) {
        val database = InstanceDatabase.get(context, sdkInstance)
        // Because the tables are listed from sqlite_master, a newly added module table is cleared
        // with no change here. android_metadata and sqlite_sequence are system tables that are
        // left alone.
        val tables = database.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN (?, ?, ?)",
            arrayOf("events", "android_metadata", "sqlite_sequence")
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
        // delete with a null where clause removes all rows but keeps each table.
        tables.forEach { database.delete(it, null, null) }
        // Runs only after every table has been emptied.
        StorageProvider.getController(sdkInstance).syncMeta(context)
    }
}
