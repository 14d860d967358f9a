/*
 * Removes a user's stored data: the module handler first clears its modules' data, then the events
 * table is emptied.
 */
package cleanup

import android.content.Context
import sdk.SdkInstance
import sdk.storage.InstanceDatabase

/**
 * Cleans a deleted user's rows out of the instance database, events included.
 */
class DataCleaner(private val context: Context, private val sdkInstance: SdkInstance) {
    fun cleanData() {
        modules.ModuleHandler.clear(context, sdkInstance)
        // A null where clause deletes every row.
        InstanceDatabase.get(context, sdkInstance).delete("events", null, null)
    }
}
