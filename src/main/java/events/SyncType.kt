package events

/**
 * What started a cards sync.
 */
enum class SyncType {
    GENERIC_SYNC
}
