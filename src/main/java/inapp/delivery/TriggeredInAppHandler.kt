/*
 * Receives evaluation results for triggered in-app campaigns and decides whether to show them,
 * hold them, or record them as failed. A successful evaluation is dropped when the module is
 * disabled, and recorded with a user-not-on-app status when that flag is set. Otherwise it is
 * shown in cached order once meta is synced, or parked in the pending map until
 * processPendingCampaignsIfAny replays it. onSdkInitialised uses a lock and a one-time flag to
 * register this object with PathHandler as the listener, and onAppOpen retries it while the flag
 * is still false. onMetaSyncCompleted pushes triggers and secondary-path expiries from the
 * campaign cache into PathHandler.
 */
package inapp.delivery

import android.content.Context
import campaign.path.PathHandler
import config.DefaultFlags
import enums.StatusCode
import evaluation.CampaignEvaluationListener
import evaluation.CampaignFailureReason
import evaluation.ModuleType
import evaluation.PathExpiry
import meta.CampaignMeta
import model.CampaignEvent
import org.json.JSONException
import repository.CampaignMapper
import sdk.SdkInstance

internal class TriggeredInAppHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : CampaignEvaluationListener {

    private val tag = "InApp_8.7.1_TriggeredInAppHandler"

    private val lock = Any()

    /**
     * Set to true only after registration and initialisation both finish without throwing. It
     * stays false when the module is disabled, so each later onAppOpen tries again.
     */
    private var isInitialised: Boolean = false

    /**
     * Holds evaluated events by campaign id while meta is not synced. Because entries are added
     * with putAll, a later event for the same id replaces the earlier one.
     */
    private val pendingCampaigns = mutableMapOf<String, CampaignEvent>()

    override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, CampaignEvent>) {
        try {
            sdkInstance.logger.log { "$tag onCampaignEvaluationSuccess() : $eligibleCampaigns" }
            // With the module disabled, the eligible campaigns are discarded without recording any
            // status or adding them to the pending map.
            if (!UploadChecker.isModuleEnabled(context, sdkInstance)) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : Module not enabled, not processing further"
                }
                return
            }
            if (DefaultFlags.isUserNotOnApp()) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : User not on app, logging failure."
                }
                // The status is written only for ids that resolve to meta from the cache or local
                // storage; ids found in neither place are skipped.
                StorageProvider.getCampaignStatusStore(sdkInstance).logCampaignStatus(
                    getTriggerCampaignsForCampaignIds(eligibleCampaigns.keys),
                    StatusCode.TRIGGERED_CONDITION_USER_NOT_ON_APP
                )
                StorageProvider.getCampaignStatusStore(sdkInstance).deleteInvalidCampaigns(context)
                return
            }

            if (StorageProvider.getMetaStorage(sdkInstance).isMetaSynced()) {
                // The display order comes from the cache list, not from the incoming map. For
                // example, a cache order of [B, A] with eligible {A, B} shows B before A, and the
                // linked map carries that order into showCampaigns.
                val campaigns = getTriggerCampaignsInSortedOrder(eligibleCampaigns.keys)
                val inAppCampaigns = linkedMapOf<CampaignMeta, CampaignEvent>()
                campaigns.forEach {
                    eligibleCampaigns[it.meta.campaignId]?.let { campaignEvent ->
                        inAppCampaigns[it] = campaignEvent
                    }
                }

                StorageProvider.getMetaStorage(sdkInstance).showCampaigns(context, inAppCampaigns)
            } else {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : InApp meta not synced, adding campaigns to pending list"
                }
                pendingCampaigns.putAll(eligibleCampaigns)
            }
        } catch (e: Throwable) {
            // Every Throwable is caught and logged, so the evaluation caller and
            // processPendingCampaignsIfAny never see an exception from this method.
            sdkInstance.logger.log(1, e) {
                "$tag onCampaignEvaluationSuccess() : "
            }
        }
    }

    /**
     * This only filters the cached meta list, so ids missing from the cache are silently dropped.
     * Unlike getTriggerCampaignsForCampaignIds, it does not fall back to local storage.
     */
    private fun getTriggerCampaignsInSortedOrder(
        campaignIds: Set<String>
    ): List<CampaignMeta> {
        sdkInstance.logger.log {
            "$tag getTriggerCampaignsForCampaignIdsInSortedOrder() : $campaignIds"
        }

        val campaigns = mutableListOf<CampaignMeta>()

        val valuesSorted = StorageProvider.getCampaignCache(sdkInstance).getCampaignMetaList()
            .filter { campaignIds.contains(it.meta.campaignId) }

        campaigns.addAll(valuesSorted)
        return campaigns
    }

    override fun onCampaignEvaluationFailed(
        campaignFailureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$tag onCampaignEvaluationFailed() : $campaignFailureReason, $campaignIds" }
        // The status work runs as a task on the task handler rather than on the calling thread,
        // and exceptions are caught inside that task.
        sdkInstance.taskHandler.execute {
            try {
                when (campaignFailureReason) {
                    // This is the only failure reason that records a campaign status and cleans up
                    // invalid campaigns; every other reason is just logged.
                    CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED -> {
                        StorageProvider.getCampaignStatusStore(sdkInstance).logCampaignStatus(
                            getTriggerCampaignsForCampaignIds(campaignIds),
                            StatusCode.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED
                        )
                        StorageProvider.getCampaignStatusStore(sdkInstance)
                            .deleteInvalidCampaigns(context)
                    }

                    else -> {
                        sdkInstance.logger.log { "$tag onCampaignEvaluationFailed() : stats logging not required" }
                    }
                }

            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag onCampaignEvaluationFailed() : " }
            }
        }
    }

    fun deleteData() {
        try {
            sdkInstance.logger.log { "$tag deleteData() : " }
            // Clears the path data kept for the in-app module only; any failure is logged and not
            // propagated.
            PathHandler.deleteData(context, sdkInstance, ModuleType.IN_APP)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deleteData() : " }
        }
    }

    @Throws(JSONException::class)
    private fun getTriggerCampaignsForCampaignIds(campaignIds: Set<String>):
            List<CampaignMeta> {
        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignIds" }

        val campaigns = mutableListOf<CampaignMeta>()
        val campaignMapper = CampaignMapper()

        // For each id, the cache is checked first and local storage second, and the cache list is
        // fetched again on every iteration. The result follows the iteration order of campaignIds,
        // and an id that resolves to nothing adds no entry.
        campaignIds.forEach { campaignId ->
            val metaInCache =
                StorageProvider.getCampaignCache(sdkInstance).getCampaignMetaList().find {
                    it.meta.campaignId == campaignId
                }?.also {
                    sdkInstance.logger.log {
                        "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from cache"
                    }
                }
            val campaignMeta = metaInCache
                ?: run {
                    sdkInstance.logger.log {
                        "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not available in cache, trying to fetch from storage"
                    }
                    StorageProvider.getLocalRepository(
                        context,
                        sdkInstance
                    ).getCampaignById(campaignId)?.let {
                        sdkInstance.logger.log {
                            "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from storage"
                        }
                        // A stored campaign is converted to CampaignMeta by the mapper. If the
                        // mapping throws, the exception leaves this method, as the Throws
                        // annotation declares.
                        campaignMapper.map(it)
                    }
                }

            if (campaignMeta == null) {
                sdkInstance.logger.log {
                    "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not found"
                }
            }

            campaignMeta?.let {
                sdkInstance.logger.log {
                    "$tag getTriggerCampaignsForCampaignIDs() : adding $campaignId to list"
                }
                campaigns.add(campaignMeta)
            }
        }

        return campaigns
    }

    fun onAppOpen() {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // This flag check happens outside the lock. onSdkInitialised checks the flag again under
        // the lock, so concurrent calls still initialise only once.
        if (!isInitialised) {
            sdkInstance.logger.log { "$tag onAppOpen() : will try to process sdk initialisation" }
            onSdkInitialised()
        }
    }

    fun onMetaSyncCompleted() {
        try {
            sdkInstance.logger.log { "$tag onMetaSyncCompleted() : " }

            val campaignCache = StorageProvider.getCampaignCache(sdkInstance)
            // Builds a campaign id to trigger map from the cached campaigns, skipping those
            // without a trigger. If an id appears twice, toMap keeps the later entry.
            PathHandler.updateCampaignTriggers(context, sdkInstance, ModuleType.IN_APP, campaignCache.getCampaignMetaList()
                .mapNotNull { campaignMeta -> campaignMeta.meta.trigger?.let { campaignMeta.meta.campaignId to it } }.toMap())
            val pathInfoList = mutableListOf<PathExpiry>()
            campaignCache.getCampaignMetaList().forEach { campaignMeta ->
                campaignMeta.meta.secondaryPath?.let {
                    pathInfoList.add(
                        PathExpiry(
                            campaignMeta.meta.campaignId,
                            it.pathId,
                            campaignMeta.meta.ttlSeconds * 1000
                        )
                    )
                }
            }

            PathHandler.updateSecondaryPathInfo(
                context,
                sdkInstance,
                ModuleType.IN_APP,
                pathInfoList
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag onMetaSyncCompleted() : " }
        }
    }

    fun onSdkInitialised() {
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$tag onSdkInitialised() : " }
                if (isInitialised) {
                    sdkInstance.logger.log {
                        "$tag onSdkInitialised() : SDK initialisation already processed"
                    }
                    return
                }

                if (!UploadChecker.isModuleEnabled(context, sdkInstance)) {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : module not enabled" }
                    return
                }

                sdkInstance.logger.log { "$tag onSdkInitialised() : processing SDK initialisation" }

                // Passing this object as the listener means evaluation results come back through
                // onCampaignEvaluationSuccess and onCampaignEvaluationFailed.
                PathHandler.registerModule(sdkInstance, ModuleType.IN_APP, this)
                PathHandler.initialiseModule(context, sdkInstance, ModuleType.IN_APP)

                // The flag is set last, so an exception in registration or initialisation leaves
                // it false and a later call retries the whole sequence.
                isInitialised = true
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag onSdkInitialised() : " }
            }
        }
    }

    fun processPendingCampaignsIfAny() {
        sdkInstance.logger.log { "$tag processPendingCampaignsIfAny() : " }
        try {
            if (pendingCampaigns.isNotEmpty()) {
                sdkInstance.logger.log {
                    "$tag processPendingCampaignsIfAny() : will process all pending campaign"
                }
                // The map is cleared after the replay returns. Because onCampaignEvaluationSuccess
                // catches its own errors, the clear also runs when showing the campaigns fails.
                onCampaignEvaluationSuccess(pendingCampaigns)
                pendingCampaigns.clear()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag processPendingCampaignsIfAny() : " }
        }
    }

    fun showTriggeredInAppIfPossible(campaignEvent: CampaignEvent) {
        try {
            sdkInstance.logger.log { "$tag showTriggeredInAppIfPossible() : $campaignEvent" }
            // The single event is handed to PathHandler for in-app evaluation, and any error is
            // only logged.
            PathHandler.showTriggeredInApp(
                context,
                sdkInstance,
                ModuleType.IN_APP,
                campaignEvent
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag showTriggeredInAppIfPossible() : " }
        }
    }
}
