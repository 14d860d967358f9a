/*
 * Tells a cards sync's cause: a general sync, inbox open, or pull-to-refresh.
 */
package events

/**
 * What started a cards sync.
 */
enum class SyncType {
    GENERIC_SYNC,
    INBOX_OPEN,
    PULL_TO_REFRESH
}
