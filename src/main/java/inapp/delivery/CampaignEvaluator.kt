/*
 * Picks the single in-app campaign to show from a list whose order sets priority, by running each
 * candidate through a fixed chain of display checks. getEligibleCampaignFromList first drops
 * campaigns already held in the storage's scheduledCampaigns map. It then resolves the current
 * screen and asks isCampaignEligibleForDisplay about each remaining campaign in order, stopping at
 * the first SUCCESS. Every rejected candidate has its StatusCode logged to the delivery stats
 * logger, and candidates after the winner get a shared timestamped stat.
 * isCampaignEligibleForDisplay returns the first failing check, so the order of its checks decides
 * which reason gets recorded.
 */
package inapp.delivery

import sdk.SdkInstance
import model.GlobalState
import enums.CampaignPurpose
import enums.StatusCode
import meta.CampaignMeta
import android.content.Context
import java.util.Collections
import utils.JsonUtils
import utils.TimeUtils
import com.moengage.inapp.internal.InAppActivityTracker

/**
 * Holds no mutable state of its own; the logger, the config and the storage lookups all come
 * through sdkInstance.
 */
class CampaignEvaluator(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.7.1_Evaluator"

    /**
     * Filters the supplied in-app list and removes the campaigns that have already been scheduled
     * for delayed display.
     */
    private fun removeScheduledCampaigns(list: List<CampaignMeta>): List<CampaignMeta> {
        // Keeps the input order, so priority order survives filtering; an empty input gives an
        // empty list.
        val filteredList = mutableListOf<CampaignMeta>()
        for (metaCampaign in list) {
            // Storage is looked up again for each campaign, and the match is by campaignId key
            // only.
            if (!StorageProvider.storage(sdkInstance)
                    .scheduledCampaigns
                    .containsKey(metaCampaign.meta.campaignId)
            ) {
                filteredList.add(metaCampaign)
            }
        }
        return filteredList
    }

    /**
     * Checks if the given activity is blocked for in-app show or not.
     *
     * @param blockedActivityList list of blocked activities.
     *
     * @return Boolean True if the current activity is not blocked
     */
    fun canShowInAppOnActivity(
        activityName: String,
        blockedActivityList: Set<String>
    ): Boolean {
        // The match is an exact, case-sensitive lookup of the full activity name in the set.
        if (blockedActivityList.contains(activityName)) {
            sdkInstance.logger.log(3) {
                "$tag canShowInAppOnActivity() : InApp blocked on screen: $activityName"
            }
            return false
        }

        return true
    }

    /**
     * The method determines whether the source campaign is the state was acquired from the same
     * screen as the current screen and the current screen is the same as it was when the state
     * was acquired.
     *
     * @param campaignState Activity state when the campaign was acquired.
     * @param activityName Current activity class name.
     * @param activityHash Current activity hash.
     */
    internal fun isMatchingCampaignState(
        campaignState: ActivityState?,
        activityName: String,
        activityHash: Int
    ): Boolean {
        // A missing state carries no screen constraint, so it is treated as matching.
        if (campaignState == null) {
            return true
        }
        // With a recorded name, both name and hash must equal the current ones; without a name, it
        // matches only when the recorded hash is -1. For example, state ("A", 5) against current
        // ("A", 7) gives false, while state (null, -1) matches any screen.
        return campaignState.activityName
            ?.let { it == activityName && campaignState.activityHash == activityHash } ?: run {
            campaignState.activityHash == -1
        }
    }

    /**
     * Returns the first campaign in list order that passes every check, or null when none passes
     * or the screen is unknown.
     */
    fun getEligibleCampaignFromList(
        campaignList: List<CampaignMeta>,
        globalState: GlobalState,
        viewCtx: Set<String>?,
        context: Context
    ): CampaignMeta? {
        sdkInstance.logger.log {
            "$tag getEligibleCampaignFromList(): Exclude already scheduled delay in-app campaigns with" +
                    " campaignIds=${
                        StorageProvider.storage(sdkInstance).scheduledCampaigns.keys
                    }"
        }
        // Filtering comes first so scheduled campaigns are neither evaluated nor counted in the
        // stats below.
        val modifiedList = removeScheduledCampaigns(campaignList)
        val deliveryStatsLogger = StorageProvider.deliveryStatsLogger(sdkInstance)
        // Stats are updated for the filtered list before the screen check, so they are recorded
        // even when evaluation stops early.
        deliveryStatsLogger.updateStatsForAtm(modifiedList)
        var campaignToShow: CampaignMeta? = null
        val screenName = InAppActivityTracker.getCurrentScreen()
        // With no current screen nothing can be evaluated, so every remaining campaign is logged
        // as an evaluation-stage INVALID_SCREEN failure.
        if (screenName == null) {
            sdkInstance.logger.log(1) {
                "$tag getEligibleCampaignFromList() : Activity name is null cannot process campaigns"
            }

            deliveryStatsLogger.logEvaluationStageFailures(modifiedList, StatusCode.INVALID_SCREEN)

            return null
        }

        // A manual index is kept so that after the break i still points at the winner, which the
        // loop at the end relies on.
        var i = 0
        while (i < modifiedList.size) {
            val metaCampaign: CampaignMeta = modifiedList[i]
            // Orientation and notification permission are read again for each candidate rather
            // than once per call.
            val statusCode = isCampaignEligibleForDisplay(
                metaCampaign,
                viewCtx,
                screenName,
                globalState,
                LayoutUtils.currentOrientation(context),
                JsonUtils.isNotificationPermissionGranted(context = context)
            )

            if (statusCode == StatusCode.SUCCESS) {
                sdkInstance.logger.log {
                    "$tag getEligibleCampaignFromList() : Suitable campaign found: ${metaCampaign.meta.campaignId}"
                }
                campaignToShow = metaCampaign
                break
            }
            // Both branches record a priority-stage failure with the campaign's own status code;
            // this one also logs the reason at level 3.
            if (statusCode == StatusCode.CAMPAIGN_PURPOSE_SERVED) {
                sdkInstance.logger.log(3) {
                    "$tag getEligibleCampaignFromList() : Cannot show campaign: " +
                            "${metaCampaign.meta.campaignId} reason: ${statusCode.name}"
                }

                deliveryStatsLogger.logPriorityStageFailure(
                    metaCampaign,
                    StatusCode.CAMPAIGN_PURPOSE_SERVED
                )
            } else {
                deliveryStatsLogger.logPriorityStageFailure(metaCampaign, statusCode)
            }
            i++
        }

        // When no campaign passed, i equals the list size and nothing further is tagged.
        if (campaignToShow != null) {
            val isoTime = TimeUtils.currentTimestamp()
            // Only campaigns after the winner are tagged, all with the same timestamp. For
            // example, with five campaigns and the winner at index 1, indices 2 to 4 are tagged,
            // and index 0 already holds its failure.
            for (j in i + 1 until modifiedList.size) {
                deliveryStatsLogger.updateStatForCampaign(
                    modifiedList[j],
                    "PRT_HIGH_PRT_CMP_AVL",
                    isoTime
                )
            }
        }
        sdkInstance.logger.log {
            "$tag getEligibleCampaignFromList() : Eligible campaign: $campaignToShow"
        }
        return campaignToShow
    }

    /**
     * Checks if all the parameters of the campaign satisfy the conditions for displaying the
     * campaign.
     *
     * @param inAppCampaign in-app campaign for evaluation.
     * @param viewCtx       View Context received to return campaigns for.
     * @param screenName    Current class name of the topmost activity.
     * @param globalState   State object which contains data on the global delay of the in-app.
     * @param currentOrientation The current orientation of the device.
     * @param isPushPermissionGranted Whether push notification permission is granted or not.
     *
     *
     * @return StatusCode If the campaign is eligible for display or not.
     */
    fun isCampaignEligibleForDisplay(
        inAppCampaign: CampaignMeta,
        viewCtx: Set<String>?,
        screenName: String,
        globalState: GlobalState,
        currentOrientation: Int,
        isPushPermissionGranted: Boolean
    ): StatusCode {
        val meta = inAppCampaign.meta
        val state = inAppCampaign.state
        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay() : Evaluating: ${meta.campaignId}\n" +
                    " Campaign meta: ${meta.toString()}" +
                    " \n State: ${state.toString()}"
        }

        // The nudge limit and position checks apply only to NON_INTRUSIVE campaigns that have a
        // position; all others skip them.
        if (meta.inAppType == "NON_INTRUSIVE" && meta.position != null) {
            if (InAppActivityTracker.hasMaxNudgesOnScreen(screenName)) {
                sdkInstance.logger.log {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: Max nudges display limit has reached."
                }
                return StatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED
            } else {
                sdkInstance.logger.log {
                    "$tag isCampaignEligibleForDisplay() : Max nudges display on screen check passed"
                }
            }

            // Position occupancy is checked per screen, so the same position on another screen
            // does not block.
            if (InAppActivityTracker.isPositionOccupied(
                    meta.position,
                    screenName
                )
            ) {
                sdkInstance.logger.log {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: Another nudge is already shown in position: ${meta.position}."
                }
                return StatusCode.NUDGE_POSITION_UNAVAILABLE
            } else {
                sdkInstance.logger.log {
                    "$tag isCampaignEligibleForDisplay() : Position availability check passed for position: ${meta.position}"
                }
            }
        }
        // A PUSH_OPT_IN campaign is rejected once permission is already granted, which the caller
        // records as CAMPAIGN_PURPOSE_SERVED.
        if (meta.campaignPurpose == CampaignPurpose.PUSH_OPT_IN && isPushPermissionGranted) {
            sdkInstance.logger.log {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        " reason: The App already has Notification permission."
            }
            return StatusCode.CAMPAIGN_PURPOSE_SERVED
        }
        if (!LayoutUtils.isOrientationSupported(
                currentOrientation,
                meta.supportedOrientations
            )
        ) {
            sdkInstance.logger.log(3) {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        " current screen orientation: $currentOrientation " +
                        "supported orientations : ${meta.supportedOrientations}" +
                        " reason: in-app is not supported on current orientation."
            }
            return StatusCode.ORIENTATION_NOT_SUPPORTED
        }

        // The blocked list comes from the SDK's in-app config, and the screen name is matched
        // exactly.
        if (!canShowInAppOnActivity(
                screenName,
                sdkInstance.config.inAppConfig.blockedActivities
            )
        ) {
            sdkInstance.logger.log(3) {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        " reason: in-app blocked on screen."
            }
            return StatusCode.BLOCKED_ON_SCREEN
        }

        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay() : InApp Blocked on screen check passed."
        }

        // Example: lastShowTime 1000, globalDelay 300 and currentDeviceTime 1200 give 1300 > 1200,
        // so the campaign fails unless it sets ignoreGlobalDelay. All three values must share one
        // time unit.
        if (globalState.lastShowTime + globalState.globalDelay > globalState.currentDeviceTime) {
            if (!meta.deliveryControl.frequencyCapping.ignoreGlobalDelay) {
                sdkInstance.logger.log(3) {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: " +
                            "${meta.campaignId} reason: global delay failure"
                }
                return StatusCode.GLOBAL_DELAY
            }
        }
        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay() : Global minimum delay check passed."
        }

        // The comparison is strict, so a campaign whose expiryTime equals the current time still
        // passes.
        if (meta.expiryTime < globalState.currentDeviceTime) {
            sdkInstance.logger.log(3) {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId} " +
                        "reason: campaign expired"
            }
            return StatusCode.EXPIRY
        }

        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay() : Campaign expiry check passed."
        }

        if (meta.displayControl.rules.screenName != null) {
            // Equality is case-sensitive because ignoreCase is false; a null rule allows any
            // screen.
            if (!meta.displayControl.rules.screenName
                    .equals(screenName, false)
            ) {
                sdkInstance.logger.log(3) {
                    "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                            " reason: cannot show in-app on this screen"
                }
                return StatusCode.INVALID_SCREEN
            }
        }
        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay() : Show only in screen check has passed"
        }
        // A null or empty context rule is skipped. Otherwise viewCtx must share at least one entry
        // with it: rules {"a","b"} with viewCtx {"b"} pass, and viewCtx {"c"} fails.
        meta.displayControl.rules.contexts?.takeIf { it.isNotEmpty() }
            ?.let {
                // Without the current context the campaign's context rule cannot be met.
                if (viewCtx == null) {
                    // This exit returns without logging a reason, unlike the disjoint case below.
                    return StatusCode.INVALID_CONTEXT
                }

                if (Collections.disjoint(viewCtx, meta.displayControl.rules.contexts)) {
                    sdkInstance.logger.log(3) {
                        "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                                " reason: invalid current context"
                    }
                    return StatusCode.INVALID_CONTEXT
                }
            }
        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay(): Context check has passed."
        }
        // A maxCount of zero or less means no cap. With maxCount 3, a showCount of 3 is rejected
        // and a showCount of 2 passes.
        if (0 < meta.deliveryControl.frequencyCapping.maxCount &&
            state.showCount >= meta.deliveryControl.frequencyCapping.maxCount
        ) {
            sdkInstance.logger.log(3) {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        "reason: already shown max times"
            }
            return StatusCode.MAX_COUNT
        }
        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay(): Max count check passed."
        }
        // Example: lastShowTime 500, minimumDelay 100 and currentDeviceTime 550 give 600 > 550, so
        // CAMPAIGN_DELAY is returned; at 600 the check passes.
        if (state.lastShowTime + meta.deliveryControl.frequencyCapping.minimumDelay > globalState.currentDeviceTime) {
            sdkInstance.logger.log(3) {
                "$tag isCampaignEligibleForDisplay() : Cannot show campaign: ${meta.campaignId}" +
                        " reason: minimum delay between same campaign"
            }
            return StatusCode.CAMPAIGN_DELAY
        }

        sdkInstance.logger.log {
            "$tag isCampaignEligibleForDisplay(): Minimum delay between same campaign check passed."
        }
        return StatusCode.SUCCESS
    }

    fun isDelayElapsed(
        campaignDelay: Long,
        currentEpochTime: Long,
        globalDelay: Long,
        isDelayedEvent: Boolean
    ): Boolean {
        // A non-delayed event is always treated as elapsed. Otherwise the sum must be strictly
        // below the current time: 100 + 50 = 150 passes at 200 but fails at exactly 150.
        return !isDelayedEvent || campaignDelay + globalDelay < currentEpochTime
    }
}
