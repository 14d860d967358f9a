/*
 * Holds one SDK instance's in-memory in-app state. It keeps the synced campaign list that the
 * controller reads and refills, the delayed shows waiting to run, and the app contexts used in
 * eligibility checks.
 */
package inapp.delivery

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import meta.CampaignMeta

/**
 * An SDK instance's in-memory in-app state.
 */
class InAppCache {
    /** The campaigns waiting to be shown after a delay, by campaign id, with their scheduled task. */
    val scheduledCampaigns: MutableMap<String, ScheduledFuture<*>> = ConcurrentHashMap()

    /**
     * A copy-on-write list, so evaluation can iterate it while a sync or onShown replaces its
     * contents. The same list object lasts for the whole life of the cache.
     */
    private val campaignMetaList: MutableList<CampaignMeta> = CopyOnWriteArrayList()

    /** The campaigns (triggered ones among them), highest priority first, as the meta sync leaves them. */
    fun getCampaignMetaList(): MutableList<CampaignMeta> = campaignMetaList

    /** The contexts the app is in now, which campaigns limited to contexts need; null when none are set. */
    @Volatile
    var appContext: Set<String>? = null
}
