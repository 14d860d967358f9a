/*
 * Buffers delivery-funnel failures in memory as timestamps grouped by campaign id and reason, then
 * turns them into a stats payload for storage and upload. Each log and update method works out a
 * reason string, either passed in or looked up from a status code in StageFailureReasons, and
 * hands it to addStat, which appends to the shared map under the lock. writeStatsToStorage
 * snapshots the map to JSON and empties it, and uploadStats calls it before asking the repository
 * to upload. When stats logging is disabled in the in-app config, nothing new is buffered and
 * pending entries are dropped at the next write.
 */
package inapp.delivery

import android.content.Context
import campaign.CampaignContext
import inapp.test.TestInAppEventHelper
import meta.CampaignMeta
import model.CampaignPayload
import model.CampaignStats
import model.StatsPayload
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance
import enums.StatusCode
import utils.JsonUtils
import utils.TimeUtils

class DeliveryStatsLogger(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.7.1_DeliveryLogger"

    // Failure timestamps per reason, keyed by campaign id.
    private val stats = hashMapOf<String, CampaignStats>()
    /**
     * Guards the stats map in addStat and in the snapshot step of writeStatsToStorage.
     */
    private val lock = Any()

    /**
     * Read from the config on every access and logged each time, so a config change takes effect
     * on the next call.
     */
    private val isStatsLoggingEnabled: Boolean
        get() = sdkInstance.config.inAppConfig.isStatsLoggingEnabled.also {
            sdkInstance.logger.log {
                "$tag isStatsLoggingEnabled() : $it"
            }
        }

    /**
     * Maps each reason to a JSON array of its timestamps in list order; reasons {ATM: [t1, t2]}
     * become {"ATM":["t1","t2"]}.
     */
    fun statsToJson(campaignStats: CampaignStats): JSONObject {
        val map = campaignStats.reasons
        val campaignStatsObject = JSONObject()
        map.forEach { (key, value) ->
            val statArray = value.toJsonArray()
            campaignStatsObject.put(key, statArray)
        }
        return campaignStatsObject
    }

    private fun List<String>.toJsonArray(): JSONArray {
        val statArray = JSONArray()
        forEach { date ->
            statArray.put(date)
        }
        return statArray
    }

    /**
     * The early check avoids taking a timestamp when logging is off; one timestamp is shared by
     * every campaign in the batch, and campaigns without a campaign context are skipped.
     */
    fun updateStatsForCampaigns(campaignList: List<CampaignMeta>, reason: String) {
        if (!isStatsLoggingEnabled) {
            return
        }

        val time = TimeUtils.currentTimestamp()
        campaignList.forEach { campaignPayload ->
            if (campaignPayload.meta.campaignContext == null) {
                return@forEach
            }
            addStat(campaignPayload.meta.campaignContext!!, reason, time)
        }
    }

    fun updateStatsForAtm(campaignMetaList: List<CampaignMeta>) {
        updateStatsForCampaigns(campaignMetaList, "ATM")
    }

    fun logEvaluationStageFailures(campaigns: List<CampaignMeta>, statusCode: StatusCode) {
        sdkInstance.logger.log {
            tag + " logEvaluationStageFailures() : logging evaluation stage failures"
        }
        campaigns.forEach { campaign ->
            sdkInstance.logger.log {
                "$tag logEvaluationStageFailures() : Campaign-id: ${campaign.meta.campaignId}, status code: $statusCode"
            }
            val reason = StageFailureReasons.evaluationFailureReasons()[statusCode] ?: run {
                sdkInstance.logger.log { "$tag logEvaluationStageFailures() : reason can't be null" }
                return
            }
            // A campaign without a context is logged and skipped, and the loop moves on to the
            // next campaign.
            val campaignContext = campaign.meta.campaignContext ?: run {
                sdkInstance.logger.log { "$tag logEvaluationStageFailures() : campaignContext can't be null" }
                return@forEach
            }
            addStat(campaignContext, reason)
        }
    }

    fun logImpressionStageFailure(campaign: CampaignPayload, statusCode: StatusCode) {
        sdkInstance.logger.log {
            tag + " logImpressionStageFailure() : Campaign-id: ${campaign.campaignId}, status code: $statusCode"
        }
        // A status code with no impression reason is ignored: no stat is stored and nothing is
        // tracked.
        val failureReason =
            StageFailureReasons.impressionFailureReasons()[statusCode] ?: return
        addStat(campaign.campaignContext, failureReason)
        TestInAppEventHelper.trackDeliveryFunnelError(
            sdkInstance,
            failureReason,
            campaign.campaignId
        )
    }

    fun logPriorityStageFailure(campaign: CampaignMeta, statusCode: StatusCode) {
        sdkInstance.logger.log {
            tag + " logPriorityStageFailure() : Campaign-id: ${campaign.meta.campaignId}, status code: $statusCode"
        }
        val failureReason =
            StageFailureReasons.priorityFailureReasons()[statusCode] ?: return
        // Unlike the impression path, a priority failure also needs the campaign context from the
        // meta; without it the method returns before tracking.
        val campaignContext = campaign.meta.campaignContext ?: return
        addStat(campaignContext, failureReason)
        TestInAppEventHelper.trackDeliveryFunnelError(
            sdkInstance,
            failureReason,
            campaign.meta.campaignId
        )
    }

    fun updateStatForCampaignPayload(campaignPayload: CampaignPayload, reason: String) {
        sdkInstance.logger.log {
            tag + " updateStatForCampaign() : Campaign-id: ${campaignPayload.campaignId}, reason: $reason"
        }
        addStat(campaignPayload.campaignContext, reason)
        TestInAppEventHelper.trackDeliveryFunnelError(
            sdkInstance,
            reason,
            campaignPayload.campaignId
        )
    }

    /**
     * The default time is evaluated at each call; a caller passes an explicit time to give several
     * campaigns the same timestamp.
     */
    fun updateStatForCampaign(
        campaign: CampaignMeta,
        reason: String,
        time: String = TimeUtils.currentTimestamp()
    ) {
        sdkInstance.logger.log {
            tag + " updateStatForCampaign() : Campaign-id: ${campaign.meta.campaignId}, reason: $reason"
        }
        // Without a campaign context the method returns silently, skipping both the stat and the
        // funnel tracking.
        campaign.meta.campaignContext ?: return

        addStat(campaign.meta.campaignContext!!, reason, time)
        TestInAppEventHelper.trackDeliveryFunnelError(
            sdkInstance,
            reason,
            campaign.meta.campaignId
        )
    }

    /**
     * Appends time under the given reason for the context's campaign id, creating the per-campaign
     * entry or the reason list on first use. For example, two calls for campaign c1 with reason
     * ATM at t1 then t2 leave c1 -> {ATM: [t1, t2]}; repeated timestamps are kept, not merged.
     */
    fun addStat(
        campaignContext: CampaignContext,
        reason: String,
        time: String = TimeUtils.currentTimestamp()
    ) {
        synchronized(lock) {
            // Checked inside the lock, so a stat is dropped rather than buffered whenever logging
            // is disabled at the moment of insertion.
            if (!isStatsLoggingEnabled) {
                return
            }
            val campaignStats = stats[campaignContext.campaignId]
            if (campaignStats == null) {
                val campaignStatsInstance = CampaignStats()
                campaignStatsInstance.reasons[reason] = mutableListOf(time)
                stats[campaignContext.campaignId] = campaignStatsInstance
                return
            }
            val statEntry = campaignStats.reasons[reason]
            statEntry?.add(time) ?: run {
                campaignStats.reasons[reason] = mutableListOf<String>().apply {
                    add(time)
                }
            }
        }
    }

    /** Records the status of each campaign, named after the status code. */
    fun logCampaignStatus(campaigns: List<CampaignMeta>, statusCode: StatusCode) {
        // Each campaign gets its own timestamp and uses the enum constant's name as the reason
        // string.
        campaigns.forEach { updateStatForCampaign(it, statusCode.name) }
    }

    /** Deletes the stored campaigns that have expired. */
    fun deleteInvalidCampaigns(context: Context) {
        StorageProvider.getRepository(context, sdkInstance).deleteExpiredCampaigns()
    }

    /**
     * Returns without writing when UploadChecker disallows it; otherwise buffered stats are moved
     * into storage before the repository upload runs. Any error is logged with the exception and
     * not rethrown.
     */
    fun uploadStats(context: Context) {
        try {
            val repository = StorageProvider.getRepository(context, sdkInstance)
            if (!UploadChecker.canUploadStats(context, sdkInstance)) {
                return
            }
            writeStatsToStorage(context)
            repository.uploadStats()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                tag + " uploadStats() : "
            }
        }
    }

    fun writeStatsToStorage(context: Context) {
        try {
            if (!isStatsLoggingEnabled) {
                sdkInstance.logger.log {
                    "$tag writeStatsToStorage() : Stats upload is disabled, will not store stats."
                }
                // With logging disabled the pending buffer is discarded rather than stored.
                stats.clear()
                return
            }
            if (stats.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag writeStatsToStorage() : Not stats to store"
                }
                return
            }
            val statsObject = JSONObject()
            // The buffer is read and emptied under the lock, so a later call does not store the
            // same timestamps a second time, and a stat added meanwhile waits for it.
            synchronized(lock) {
                stats.forEach { (key, value) ->
                    statsObject.put(key, statsToJson(value))
                }
                stats.clear()
            }

            sdkInstance.logger.log {
                "$tag writeStatsToStorage() : Recorded Stats: $statsObject"
            }
            // Nothing is written when the snapshot holds no campaigns.
            if (statsObject.length() == 0) {
                return
            }
            val repository = StorageProvider.getRepository(context, sdkInstance)
            // Each payload carries the write time in milliseconds and a fresh request id alongside
            // the per-campaign JSON, for example {"c1":{"ATM":["t1"]}}.
            StatsPayload(
                timestamp = TimeUtils.currentMillis(),
                requestId = JsonUtils.generateRequestId(),
                statsJson = statsObject
            ).also {
                repository.writeStats(it)
            }

        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                tag + " writeStatsToStorage() : "
            }
        }
    }
}
