package inapp.delivery

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture

/**
 * An SDK instance's in-memory in-app state.
 */
class InAppCache {
    /** The campaigns waiting to be shown after a delay, by campaign id, with their scheduled task. */
    val scheduledCampaigns: MutableMap<String, ScheduledFuture<*>> = ConcurrentHashMap()
}
