package callbacks

import sync.SyncData

/**
 * Hears the end of a cards sync.
 */
fun interface RefreshCallback {
    /** Gets what the sync brought, or null when no sync ran because the instance was not found. */
    fun onSyncComplete(data: SyncData?)
}
