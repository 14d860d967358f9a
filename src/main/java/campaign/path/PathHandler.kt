/*
 * Runs each module's campaign trigger paths. Events come in through showTriggeredInApp, which
 * marks primary and secondary nodes and hands completed campaigns to the module's listener. A
 * matched primary opens a timed wait; one scheduler thread fires at the earliest wait's end and
 * either completes the campaign through its has-not-executed path or reports it failed. State
 * lives in one ModuleData per instance and module, guarded by locking that object, and every
 * change is written back to preferences as trigger conditions so initialiseModule can restore
 * paths with their progress. Without registerModule, completed campaigns reach no listener.
 */
package campaign.path

import android.content.Context
import evaluation.CampaignEvaluationListener
import evaluation.CampaignFailureReason
import evaluation.ModuleType
import evaluation.PathExpiry
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import model.CampaignEvent
import model.CampaignPathInfo
import model.TriggerEvent
import model.TriggerPoint
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * Evaluates trigger paths for each SDK instance and module: keeps the module's listener, its
 * campaign paths (stored as trigger conditions) and its secondary path expiries, and calls the
 * listener back with the campaigns whose path completes or lapses.
 */
object PathHandler {
    private const val TAG = "TriggerEvaluator_1.3.2_PathHandler"
    /**
     * A single thread runs every expiry check of every module, so onExpiry calls never overlap
     * each other.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keyed by instance id and module type, so two instances, or two modules of one instance,
     * never share paths.
     */
    private val modules = mutableMapOf<String, ModuleData>()

    /**
     * Read and written both by event callers and by the scheduler thread, so every change goes
     * through synchronized on the instance.
     */
    private class ModuleData(val sdkInstance: SdkInstance, val moduleType: ModuleType) {
        val pathManager = CampaignPathManager(sdkInstance)
        var listener: CampaignEvaluationListener? = null
        val paths = mutableMapOf<String, CampaignPathInfo>()
        // The event that satisfied each campaign's primary node.
        val events = mutableMapOf<String, CampaignEvent>()
        // Campaign id to the time its secondary path lapses, set when its primary condition is matched.
        val expiries = mutableMapOf<String, Long>()
        // Holds only the next pending check; scheduleExpiryCheck cancels it before setting a new
        // one.
        var expiryCheck: ScheduledFuture<*>? = null
    }

    /**
     * Locks PathHandler itself so two threads asking for the same key get one ModuleData, not two.
     */
    @Synchronized
    private fun module(sdkInstance: SdkInstance, moduleType: ModuleType): ModuleData =
        modules.getOrPut("${sdkInstance.instanceMeta.instanceId}_$moduleType") { ModuleData(sdkInstance, moduleType) }

    /**
     * One preferences entry per module type, holding a JSON object of campaign id to trigger
     * condition.
     */
    private fun key(moduleType: ModuleType) = "trigger_paths_$moduleType"

    /** Keeps the listener that hears the module's evaluated campaigns. */
    fun registerModule(sdkInstance: SdkInstance, moduleType: ModuleType, listener: CampaignEvaluationListener) {
        sdkInstance.logger.log { "$TAG registerModule() : $moduleType" }
        module(sdkInstance, moduleType).listener = listener
    }

    /** Builds the module's stored campaign paths, so events are matched against them. */
    fun initialiseModule(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType) {
        sdkInstance.logger.log { "$TAG initialiseModule() : $moduleType" }
        val data = module(sdkInstance, moduleType)
        // A missing entry parses as an empty object, so a fresh install adds no paths.
        val stored = JSONObject(preferences(context, sdkInstance).getString(key(moduleType), null) ?: "{}")
        synchronized(data) {
            // Restores saved paths over any in memory with the same id; other in-memory campaigns
            // stay.
            stored.keys().forEach { campaignId -> data.paths[campaignId] = pathInfo(data, stored.getJSONObject(campaignId)) }
        }
    }

    /**
     * Builds and stores the paths of the module's campaigns from their triggers, as the meta sync
     * gives them: a path already kept keeps its progress, and the paths of campaigns not given are dropped.
     */
    fun updateCampaignTriggers(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType, triggers: Map<String, JSONObject>) {
        sdkInstance.logger.log { "$TAG updateCampaignTriggers() : ${triggers.keys}" }
        val data = module(sdkInstance, moduleType)
        synchronized(data) {
            // Drops campaigns absent from the sync; for example, kept {A, B} with triggers {B, C}
            // leaves B and builds C.
            data.paths.keys.retainAll(triggers.keys)
            // getOrPut leaves an existing path untouched, so a half-matched campaign isn't reset
            // by a resync.
            triggers.forEach { (campaignId, trigger) -> data.paths.getOrPut(campaignId) { pathInfo(data, trigger) } }
            save(context, data)
        }
    }

    // The path a trigger condition describes, with its secondary wait (trigger_wait_time, in seconds).
    private fun pathInfo(data: ModuleData, condition: JSONObject) = CampaignPathInfo(
        data.pathManager.buildCampaignTriggeredPath(condition),
        (condition.optJSONObject("trigger_wait_time")?.optLong("wait_period") ?: 0) * 1000
    )

    /**
     * Matches the event against the module's campaign paths and hands the listener the campaigns it
     * completes; a matched primary condition opens its secondary condition's wait from now.
     */
    fun showTriggeredInApp(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType, campaignEvent: CampaignEvent) {
        sdkInstance.logger.log { "$TAG showTriggeredInApp() : $campaignEvent" }
        val data = module(sdkInstance, moduleType)
        val event = TriggerEvent(campaignEvent.name, campaignEvent.attributes)
        val eligible = mutableMapOf<String, CampaignEvent>()
        synchronized(data) {
            val manager = data.pathManager
            data.paths.forEach { (campaignId, pathInfo) ->
                val paths = pathInfo.paths
                // The primary is tried only when the secondary check returns false, so an event
                // feeding a running wait doesn't restart that wait.
                if (!manager.markMatchingSecondaryNodesForEvent(paths, event) &&
                    manager.markMatchingPrimaryNodesForEvent(paths, event)
                ) {
                    // Clears primary nodes this event didn't match, so only the latest matching
                    // primary counts.
                    manager.resetNonMatchingPrimaryEvent(paths, event)
                    data.events[campaignId] = campaignEvent
                    // The wait starts only when some node has next nodes; with now 1000 and wait
                    // 30000 the expiry is 31000.
                    if (paths.any { it.nextNodes.isNotEmpty() }) data.expiries[campaignId] = System.currentTimeMillis() + pathInfo.waitTime
                }
                // A completed path wins at once: its stored event and expiry go and its nodes
                // reset for the next run.
                if (manager.doesPathExistForCampaign(TriggerPoint.EVENT, paths)) {
                    eligible[campaignId] = campaignEvent
                    data.events.remove(campaignId)
                    data.expiries.remove(campaignId)
                    manager.resetCampaignNodes(paths)
                }
            }
            save(context, data)
            // Reschedules after every event, because a new expiry may be earlier than the pending
            // one.
            scheduleExpiryCheck(context, data)
        }
        // The listener is called after the lock is released, so it may call back into PathHandler.
        if (eligible.isNotEmpty()) data.listener?.onCampaignEvaluationSuccess(eligible)
    }

    /** Sets the secondary wait of the module's campaign paths to the times given; each wait runs from its primary condition's match. */
    fun updateSecondaryPathInfo(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType, pathExpiries: List<PathExpiry>) {
        sdkInstance.logger.log { "$TAG updateSecondaryPathInfo() : ${pathExpiries.size} expiries" }
        val data = module(sdkInstance, moduleType)
        synchronized(data) {
            pathExpiries.forEach { expiry ->
                data.paths[expiry.campaignId]?.let { data.paths[expiry.campaignId] = CampaignPathInfo(it.paths, expiry.expiryMillis) }
            }
            save(context, data)
        }
    }

    /** Forgets the module's campaign paths and expiries, stored and in memory; its listener stays registered. */
    fun deleteData(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType) {
        sdkInstance.logger.log { "$TAG deleteData() : $moduleType" }
        val data = module(sdkInstance, moduleType)
        synchronized(data) {
            // false lets a check already running finish; it sees the cleared maps and finds
            // nothing to do.
            data.expiryCheck?.cancel(false)
            data.paths.clear()
            data.events.clear()
            data.expiries.clear()
            // The module's entry in modules stays, so a later initialiseModule starts from empty.
            preferences(context, sdkInstance).edit().remove(key(moduleType)).apply()
        }
    }

    private fun scheduleExpiryCheck(context: Context, data: ModuleData) {
        data.expiryCheck?.cancel(false)
        // No pending expiries leaves nothing scheduled, because the old check was already
        // cancelled.
        val next = data.expiries.values.minOrNull() ?: return
        // Fires at the earliest expiry; with expiries 31000 and 45000 at now 20000 the delay is
        // 11000. A past time gives a negative delay, which runs at once.
        data.expiryCheck = scheduler.schedule(
            { onExpiry(context, data) },
            next - System.currentTimeMillis(),
            TimeUnit.MILLISECONDS
        )
    }

    // On the scheduled run, a lapsed campaign whose path a has-not-executed node completes is
    // eligible; the other lapsed campaigns fail. Their paths start over.
    private fun onExpiry(context: Context, data: ModuleData) {
        val now = System.currentTimeMillis()
        val eligible = mutableMapOf<String, CampaignEvent>()
        val failed = mutableSetOf<String>()
        synchronized(data) {
            // filterValues builds a separate map, so removing from expiries inside the loop is
            // allowed.
            data.expiries.filterValues { it <= now }.keys.forEach { campaignId ->
                data.expiries.remove(campaignId)
                val paths = data.paths[campaignId]?.paths
                val event = data.events.remove(campaignId)
                // A campaign dropped by a resync, or with no stored event, cannot complete and is
                // reported failed.
                if (paths != null && event != null &&
                    data.pathManager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, paths)
                ) {
                    eligible[campaignId] = event
                } else {
                    failed.add(campaignId)
                }
                // Every lapsed campaign's path is reset, whether it succeeded or failed.
                paths?.let { data.pathManager.resetCampaignNodes(it) }
            }
            save(context, data)
            // Reschedules for the expiries still in the future.
            scheduleExpiryCheck(context, data)
        }
        data.sdkInstance.logger.log { "$TAG onExpiry() : eligible = ${eligible.keys}, failed = $failed" }
        if (eligible.isNotEmpty()) data.listener?.onCampaignEvaluationSuccess(eligible)
        if (failed.isNotEmpty()) {
            data.listener?.onCampaignEvaluationFailed(CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED, failed)
        }
    }

    /**
     * Rewrites the whole module entry from memory; callers hold the module's lock, so the snapshot
     * is consistent.
     */
    private fun save(context: Context, data: ModuleData) {
        val stored = JSONObject()
        data.paths.forEach { (campaignId, pathInfo) ->
            stored.put(campaignId, data.pathManager.buildTriggerCondition(pathInfo))
        }
        preferences(context, data.sdkInstance).edit().putString(key(data.moduleType), stored.toString()).apply()
    }
}
