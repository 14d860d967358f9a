package inapp.delivery

import android.content.Context
import inapp.session.SessionTerminationMeta
import inapp.test.TestInAppEventHelper
import meta.CampaignMeta
import model.CampaignEvent
import model.GlobalState
import sdk.SdkInstance
import testmodel.TestInAppMeta
import utils.TimeUtils

/**
 * An SDK instance's in-app state flags (whether the campaign meta is synced and whether a test
 * in-app session is being ended), the showing of triggered campaigns and the end of a test session.
 */
class InAppController(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.7.1_InAppController"

    /** True once the campaign meta was synced in this process; the meta sync sets it. */
    @Volatile
    var metaSynced = false

    @Volatile
    private var isTestSessionTerminating = false

    /** True once the campaign meta was synced in this process. */
    fun s(): Boolean = metaSynced

    /** True once the campaign meta was synced in this process. */
    fun isMetaSynced(): Boolean = metaSynced

    /** True while a test in-app session is being ended. */
    fun t(): Boolean = isTestSessionTerminating

    /** Sets whether a test in-app session is being ended. */
    fun b0(isTerminating: Boolean) {
        isTestSessionTerminating = isTerminating
    }

    /** True when there is no test session or it has run out. */
    fun q(session: TestInAppMeta?): Boolean = session == null || session.expiryTime < TimeUtils.currentMillis()

    /** Shows the first of the campaigns, in the map's order, that may be shown now, as its event triggered it. */
    fun showCampaigns(context: Context, campaigns: Map<CampaignMeta, CampaignEvent>) {
        val globalState = GlobalState(0, 0, TimeUtils.currentMillis() / 1000)
        val campaign = CampaignEvaluator(sdkInstance)
            .getEligibleCampaignFromList(campaigns.keys.toList(), globalState, null, context) ?: return
        sdkInstance.logger.log { "$tag showCampaigns() : ${campaign.meta.campaignId} for ${campaigns[campaign]}" }
        TestInAppEventHelper.trackInAppShownEvent(sdkInstance, campaign.meta.campaignId)
    }

    /** Forgets the test session held in memory: the session, its campaign and its events. */
    fun U() {
        StorageProvider.cardFragment(sdkInstance).clearSession()
    }

    /** Deletes the stored test session. */
    fun k(context: Context) {
        StorageProvider.getRepository(context, sdkInstance).deleteTestInAppMeta()
    }

    /** Ends a test session's termination: the events held back while it ran are tracked again. */
    fun D(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        sdkInstance.logger.log { "$tag D() : test session ended, ${sessionTerminationMeta.data}" }
        StorageProvider.statsUploader(sdkInstance).processPendingEvents()
    }
}
