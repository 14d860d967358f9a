/*
 * Drives in-app delivery for one SDK instance. syncMeta pulls campaigns through the repository
 * into the shared InAppCache list. The show entry points filter that list, ask CampaignEvaluator
 * for the first eligible campaign and pass it to show. show defers a delayed nudge or builds the
 * view on the main thread, then onShown writes the new shown state to both the cache and storage
 * so later evaluations see it. Every collaborator comes from StorageProvider, so all calls for one
 * instance share one cache, one repository and one set of handlers.
 */
package inapp.delivery

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.inapp.model.Dimension
import app.inapp.nudge.ResizeableNudgeViewBuilder
import app.inapp.view.ViewUtils
import app.inapp.widget.WidgetBuilderMeta
import com.moengage.inapp.internal.InAppActivityTracker
import config.NudgeConfigMeta
import enums.StatusCode
import inapp.layout.computeContainerSize
import inapp.layout.computeStyleSize
import inapp.layout.getContainerStyle
import campaign.CampaignConfig
import inapp.session.SessionTerminationMeta
import inapp.test.TestInAppEventHelper
import inappmodel.ViewCreationMeta
import java.util.WeakHashMap
import meta.CampaignData
import meta.CampaignMeta
import meta.CampaignState
import model.CampaignEvent
import org.json.JSONObject
import position.InAppPosition
import repository.CampaignMapper
import sdk.SdkInstance
import session.SessionTerminationType
import testmodel.TestInAppMeta
import utils.JsonUtils
import utils.TimeUtils

/**
 * An SDK instance's in-app state flags (whether the campaign meta is synced and whether a test
 * in-app session is being ended), the meta sync, the showing of campaigns on the screen and the end
 * of a test session.
 */
class InAppController(private val sdkInstance: SdkInstance) {
    /**
     * Prefix for every log line this class writes.
     */
    private val tag = "InApp_8.7.1_InAppController"

    /** True once the campaign meta was synced in this process; the meta sync sets it. */
    @Volatile
    var metaSynced = false

    /**
     * Volatile because different threads set and read it without a lock.
     */
    @Volatile
    private var testSessionTerminating = false

    /** The views this instance shows, with their campaigns. */
    private val shownViews = WeakHashMap<View, CampaignMeta>()

    /** True once the campaign meta was synced in this process. */
    fun isMetaSynced(): Boolean = metaSynced

    /** True while a test in-app session is being ended. */
    fun isTestSessionTerminating(): Boolean = testSessionTerminating

    /** Sets whether a test in-app session is being ended. */
    fun setTestSessionTerminating(isTerminating: Boolean) {
        testSessionTerminating = isTerminating
    }

    /** True when there is no test session or it has run out. */
    fun isSessionExpired(session: TestInAppMeta?): Boolean = session == null || session.expiryTime < TimeUtils.currentMillis()

    /** Shows the first of the campaigns, in the map's order, that may be shown now, as its event triggered it. */
    fun showCampaigns(context: Context, campaigns: Map<CampaignMeta, CampaignEvent>) {
        // The candidates reach the evaluator in the map's iteration order. Nothing happens when
        // none of them qualifies.
        val campaign = eligibleCampaign(context, campaigns.keys.toList()) ?: return
        // The triggering event is looked up again only for this log line.
        sdkInstance.logger.log { "$tag showCampaigns() : ${campaign.meta.campaignId} for ${campaigns[campaign]}" }
        show(context, campaign)
    }

    /** Forgets the test session held in memory: the session, its campaign and its events. */
    fun clearTestSession() {
        StorageProvider.cardFragment(sdkInstance).clearSession()
    }

    /** Deletes the stored test session. */
    fun deleteTestSession(context: Context) {
        // Only the stored row is removed; clearTestSession clears the copy held in memory.
        StorageProvider.getRepository(context, sdkInstance).deleteTestInAppMeta()
    }

    /** Ends a test session's termination: the events held back while it ran are tracked again. */
    fun onTestSessionTerminated(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        sdkInstance.logger.log { "$tag onTestSessionTerminated() : test session ended, ${sessionTerminationMeta.data}" }
        StorageProvider.testInAppEventProcessor(sdkInstance).processPendingEvents()
    }

    /**
     * The app came to the foreground: an expired test session is ended, the triggered in-apps are
     * registered and the meta synced, in the background.
     */
    fun onAppOpen(context: Context) {
        // Runs on the instance's task handler rather than the caller's thread.
        sdkInstance.taskHandler.execute {
            // Runs first, so an expired session is uploaded and closed before the meta sync reads
            // the stored session again.
            endExpiredTestSession(context)
            StorageProvider.triggeredInAppHandler(context, sdkInstance).onAppOpen()
            // The sync runs last, after the triggered handler has handled the app open.
            syncMeta(context)
        }
    }

    /** Ends the stored test session with its final upload once its time has run out; true when it did. */
    fun endExpiredTestSession(context: Context): Boolean {
        val repository = StorageProvider.getRepository(context, sdkInstance)
        // With no stored session the method returns false at once. A session counts as expired
        // once its expiryTime, in milliseconds, is behind the clock.
        if (!isSessionExpired(repository.fetchTestInAppMeta() ?: return false)) return false
        // The test cache receives the repository before the session is synced and ended.
        StorageProvider.cardFragment(sdkInstance).saveStatsUploader(repository)
        StorageProvider.testInAppHelper(sdkInstance)
            .syncAndTerminateSession(context, SessionTerminationMeta(SessionTerminationType.SESSION_EXPIRED))
        return true
    }

    /**
     * Takes the campaigns and the test session from the data server into storage and the caches (the
     * session's campaign "smart" when it has a trigger, else "general"), then lets the test events that
     * waited for the campaign and the triggered in-apps use the synced meta and show what waited for it.
     */
    fun syncMeta(context: Context) {
        // Any failure, such as a network or JSON error, is caught and logged at level 1.
        // metaSynced then keeps its value and the pending triggered campaigns are not processed.
        try {
            // While the SDK is disabled nothing is fetched and no flag changes.
            if (!UploadChecker.isModuleEnabled(context, sdkInstance)) return
            val repository = StorageProvider.getRepository(context, sdkInstance)
            // Null means the server did not answer successfully. The cache and the flags are then
            // left as they were.
            val campaigns = repository.syncCampaigns() ?: return
            // The list is refilled in place, so anyone already holding it from getCampaignMetaList
            // sees the new campaigns.
            StorageProvider.getCampaignCache(sdkInstance).getCampaignMetaList().apply {
                clear()
                addAll(campaigns)
            }
            // This reads the session that syncCampaigns may have just written from the server's
            // answer.
            repository.fetchTestInAppMeta()?.let { session ->
                val testInAppCache = StorageProvider.cardFragment(sdkInstance)
                testInAppCache.saveStatsUploader(repository)
                // The session's campaign is looked up among the newly synced campaigns. When it is
                // absent no campaign meta is saved, but the pending events are still processed.
                campaigns.firstOrNull { it.meta.campaignId == session.campaignId }?.meta?.let {
                    // Example: a campaign with a trigger is saved as "smart", and one whose
                    // trigger is null as "general".
                    val category = if (it.trigger != null) "smart" else "general"
                    testInAppCache.saveCampaignMeta(campaign.CampaignMeta(category, CampaignConfig(it.inAppType)))
                }
                StorageProvider.testInAppEventProcessor(sdkInstance).processPendingEvents()
            }
            // Set only after storage and the cache hold the new campaigns, so a reader that sees
            // true also finds them.
            metaSynced = true
            val triggeredInAppHandler = StorageProvider.triggeredInAppHandler(context, sdkInstance)
            // The handler learns of the sync before it retries the campaigns that waited, so those
            // campaigns are evaluated against the new meta.
            triggeredInAppHandler.onMetaSyncCompleted()
            triggeredInAppHandler.processPendingCampaignsIfAny()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag syncMeta() : " }
        }
    }

    /** Shows the first pop-up or full-screen campaign that may be shown now on the current screen. */
    fun showInApp(context: Context) {
        // Every type except nudges and self-handled campaigns qualifies here, including any
        // inAppType value not named in the filter.
        showFirstEligible(context, campaigns { it.inAppType != "NON_INTRUSIVE" && it.inAppType != "SELF_HANDLED" })
    }

    /** Shows the first nudge for the position that may be shown now on the current screen. */
    fun showNudge(context: Context, position: InAppPosition) {
        // A nudge must match the requested position exactly, so each position is served on its
        // own.
        showFirstEligible(context, campaigns { it.inAppType == "NON_INTRUSIVE" && it.position == position })
    }

    /**
     * The self-handled campaigns that may be shown now on the current screen, by campaign id with their
     * payloads, highest priority first; the app shows them itself. None while the SDK is disabled.
     */
    fun getSelfHandledInApps(context: Context): Map<String, JSONObject> {
        // A disabled SDK and a missing current screen both give an empty map rather than an error.
        if (!UploadChecker.isModuleEnabled(context, sdkInstance)) return emptyMap()
        val screenName = InAppActivityTracker.getCurrentScreen() ?: return emptyMap()
        // One evaluator, one global state and one read of the app contexts serve the whole loop,
        // so every campaign is judged against the same moment.
        val evaluator = CampaignEvaluator(sdkInstance)
        val repository = StorageProvider.getRepository(context, sdkInstance)
        val globalState = repository.globalState()
        val appContext = StorageProvider.storage(sdkInstance).appContext
        // mapNotNull drops campaigns with no stored JSON, and the LinkedHashMap keeps the cache's
        // order.
        return campaigns { it.inAppType == "SELF_HANDLED" }.filter {
            // A campaign stays only on StatusCode.SUCCESS; every other status drops it without a
            // log.
            evaluator.isCampaignEligibleForDisplay(
                it, appContext, screenName, globalState, LayoutUtils.currentOrientation(context),
                JsonUtils.isNotificationPermissionGranted(context = context)
            ) == StatusCode.SUCCESS
        }.mapNotNull { campaign ->
            repository.getCampaignById(campaign.meta.campaignId)?.let { campaign.meta.campaignId to it.getJSONObject("payload") }
        }.toMap(LinkedHashMap())
    }

    /** The app showed the self-handled campaign itself: it is counted as shown. */
    fun selfHandledShown(context: Context, campaignId: String) {
        // An id that is not in the cache is ignored. A known id gets the same bookkeeping as a
        // view the SDK showed itself.
        campaigns { it.campaignId == campaignId }.firstOrNull()?.let { onShown(context, it) }
    }

    /** Dismisses the in-apps shown by this instance that the device's orientation now is not one of theirs. */
    fun onConfigurationChanged() {
        // Views may be touched only on the main thread, so the whole pass goes through onMain.
        onMain {
            // The entries are copied under the lock, so removing views in the loop never changes
            // the WeakHashMap while it is being iterated.
            synchronized(shownViews) { shownViews.entries.toList() }.forEach { (view, campaign) ->
                val orientation = LayoutUtils.currentOrientation(view.context)
                // The orientation is read from each view's own context.
                if (!LayoutUtils.isOrientationSupported(orientation, campaign.meta.supportedOrientations)) {
                    sdkInstance.logger.log { "$tag onConfigurationChanged() : dismissing ${campaign.meta.campaignId}" }
                    (view.parent as? ViewGroup)?.removeView(view)
                    // The view also leaves the map, so a later configuration change does not
                    // handle it again.
                    synchronized(shownViews) { shownViews.remove(view) }
                    // A nudge frees its position on its activity's screen, so another nudge may
                    // take that position.
                    campaign.meta.position?.let { InAppActivityTracker.removeNudgeFromScreen(view.context.javaClass.name, it) }
                }
            }
        }
    }

    /**
     * Filters on CampaignData but returns the whole CampaignMeta entries, in the cache's order.
     */
    private fun campaigns(filter: (CampaignData) -> Boolean) =
        StorageProvider.getCampaignCache(sdkInstance).getCampaignMetaList().filter { filter(it.meta) }

    /**
     * Reads the global state and the app contexts at call time. Returns null when no campaign
     * passes.
     */
    private fun eligibleCampaign(context: Context, campaigns: List<CampaignMeta>): CampaignMeta? =
        CampaignEvaluator(sdkInstance).getEligibleCampaignFromList(
            campaigns,
            StorageProvider.getRepository(context, sdkInstance).globalState(),
            StorageProvider.storage(sdkInstance).appContext,
            context
        )

    private fun showFirstEligible(context: Context, campaigns: List<CampaignMeta>) {
        eligibleCampaign(context, campaigns)?.let { show(context, it) }
    }

    /**
     * Shows the campaign's payload as a view on the current activity (a resizeable nudge's by its builder)
     * and counts it shown, while the SDK is enabled; a nudge with a delivery delay is kept in
     * scheduledCampaigns until the delay ends, then shown if it may still be shown.
     */
    private fun show(context: Context, campaign: CampaignMeta, withDelay: Boolean = true) {
        // Checked again here because the delayed path reaches show later.
        if (!UploadChecker.isModuleEnabled(context, sdkInstance)) return
        // Without a current activity the show is logged at level 1 and dropped, with no retry.
        val activity = InAppActivityTracker.currentActivity() ?: return sdkInstance.logger.log(1) { "$tag show() : no activity on screen" }
        // A campaign missing from storage is skipped without a log.
        val json = StorageProvider.getRepository(context, sdkInstance).getCampaignById(campaign.meta.campaignId) ?: return
        val payload = CampaignMapper().mapPayload(campaign, json)
        // Only a nudge config carries a delivery delay. A missing config or key gives 0, which
        // means the campaign is shown now.
        val delay = (payload.toInAppConfigMeta(sdkInstance) as? NudgeConfigMeta)?.deliveryConfig?.optLong("delay") ?: 0
        // The rescheduled call passes withDelay as false, so a delayed nudge waits once and is
        // never scheduled again.
        if (withDelay && delay > 0) {
            val campaignId = campaign.meta.campaignId
            val scheduled = StorageProvider.storage(sdkInstance).scheduledCampaigns
            // The map entry for a campaign id holds the task scheduled for it, and assigning again
            // replaces the entry.
            scheduled[campaignId] = DelayedTaskScheduler.schedule(delay) {
                // The task removes its own entry first, whatever happens next.
                scheduled.remove(campaignId)
                // Eligibility is checked again against the current cache and state, since shows,
                // the screen or the global delay may have changed during the wait.
                eligibleCampaign(context, campaigns { it.campaignId == campaignId })?.let { show(context, it, false) }
            }
            return
        }
        // The view work is posted to the main thread. The show is counted below on the calling
        // thread without waiting for that work.
        onMain {
            // The top edge of the visible frame becomes the top offset that computeContainerSize
            // takes off the screen.
            val frame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
            val metrics = activity.resources.displayMetrics
            val style = getContainerStyle(payload)
            val viewCreationMeta = ViewCreationMeta(Dimension(metrics.widthPixels, metrics.heightPixels), frame.top)
            // The size is worked out in two steps: first the space the container may fill, then
            // the size the style takes within that space.
            val size = computeStyleSize(computeContainerSize(viewCreationMeta, style), style)
            // The view starts centered; setGravity then adjusts it for the payload's position.
            val params = FrameLayout.LayoutParams(size.width, size.height, Gravity.CENTER)
            ViewUtils.setGravity(sdkInstance, params, payload.position)
            // A style without displaySize gets a plain FrameLayout. A style with one is built as a
            // resizeable nudge at the computed size and params.
            val view = (if (style.displaySize == null) FrameLayout(activity) else ResizeableNudgeViewBuilder(
                WidgetBuilderMeta(activity, sdkInstance, payload, viewCreationMeta, metrics.density)
            ).build(size, params)).apply {
                // The view is tagged with the campaign id so it can be found by campaign.
                tag = campaign.meta.campaignId
                setBackgroundColor(Color.WHITE)
            }
            // The view is added to the activity's content view, so it draws over the app's layout.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(view, params)
            // Recorded so onConfigurationChanged can dismiss it. The weak keys let the view be
            // collected once nothing else holds it.
            synchronized(shownViews) { shownViews[view] = campaign }
            // Only nudges, which carry a position, are registered as occupying the screen.
            payload.position?.let { InAppActivityTracker.addNudgeOnScreen(activity.javaClass.name, it) }
        }
        onShown(context, campaign)
    }

    /** Counts the campaign shown now: its shown state, the app-wide last show time, its impression stat and test event. */
    private fun onShown(context: Context, campaign: CampaignMeta) {
        val campaignId = campaign.meta.campaignId
        // In seconds, the unit globalState also uses for its current time.
        val now = TimeUtils.currentSeconds()
        // Example: a campaign shown twice before gets showCount 3 and a lastShowTime of now.
        val state = CampaignState(campaign.state.showCount + 1, now)
        val cache = StorageProvider.getCampaignCache(sdkInstance).getCampaignMetaList()
        val index = cache.indexOfFirst { it.meta.campaignId == campaignId }
        // The cached entry is swapped for a copy, so the next evaluation sees the new count
        // without a sync. A campaign no longer in the cache only has its stored state updated.
        if (index >= 0) cache[index] = campaign.copy(state = state)
        val repository = StorageProvider.getRepository(context, sdkInstance)
        repository.updateCampaignState(campaignId, state)
        // The app-wide last show time, which globalState pairs with the global delay.
        repository.saveLastShowTime(now)
        // Only campaigns that have a campaign context record the IMP stat.
        campaign.meta.campaignContext?.let { StorageProvider.deliveryStatsLogger(sdkInstance).addStat(it, "IMP") }
        TestInAppEventHelper.trackInAppShownEvent(sdkInstance, campaignId)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline at once. From any other thread it is posted to
        // the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
