package cards.entity

/**
 * The least time between card syncs, in seconds, for each thing that starts one.
 */
data class SyncInterval(
    val appOpen: Long,
    val appInbox: Long,
    val pullToRefresh: Long,
    val userActivity: Long,
    val immediate: Long
)
