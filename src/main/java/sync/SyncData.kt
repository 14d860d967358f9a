package sync

/**
 * The result of a cards sync: whether it added, changed or removed any card.
 */
data class SyncData(val hasUpdates: Boolean)
