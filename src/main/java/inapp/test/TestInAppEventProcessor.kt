/*
 * Decides which test in-app events are saved as data points for the current test session, with one
 * processor per SDK instance. trackTestInAppEvent submits a job to the instance's task handler,
 * and that job runs processTestInAppEvent. processTestInAppEvent is synchronized, so the checks
 * and the store for one processor never interleave. Events that arrive while the session is
 * terminating, and trigger events that arrive before campaign meta is known, are parked in
 * pendingEvents. processPendingEvents must be called later to replay them as fresh jobs. An
 * accepted event becomes a timestamped data point that is added to the card fragment.
 */
package inapp.test

import sdk.SdkInstance
import campaign.CampaignMeta
import testmodel.TestInAppDataPoint
import testmodel.TestInAppEventTrackingData
import storage.CardFragment
import inapp.delivery.StorageProvider
import java.util.Collections
import utils.TimeUtils
import jobs.ProcessJob

internal class TestInAppEventProcessor(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.7.1_TestInAppEventProcessor"
    /**
     * Each add and clear is guarded by the list's own lock, because processPendingEvents is not
     * synchronized together with processTestInAppEvent.
     */
    private val pendingEvents =
        Collections.synchronizedList(mutableListOf<TestInAppEventTrackingData>())
    /**
     * Only these events need campaign meta to be judged; every other event name can pass
     * shouldTrackEvent without meta.
     */
    private val triggerEventNames =
        setOf(
            "TRIGGER_TEST_INAPP_EVENT_TRIGGERED",
            "SHOW_NUDGE_TRIGGERED",
            "SHOW_SELF_HANDLED_TRIGGERED",
            "SHOW_INAPP_TRIGGERED"
        )

    fun processPendingEvents() {
        sdkInstance.logger.log {
            "$tag processPendingTestInAppEvents() : Processing Pending Test InApp Events"
        }
        // A snapshot is taken and the list is cleared before replaying. A replayed event that is
        // deferred again goes back into the emptied list instead of being iterated twice.
        val tempEvents = pendingEvents.toList()
        pendingEvents.clear()
        tempEvents.forEach {
            trackTestInAppEvent(it)
        }
    }

    fun trackTestInAppEvent(testInAppEventTrackingData: TestInAppEventTrackingData) {
        sdkInstance.logger.log { "$tag trackTestInAppEvent() : Track test InApp event if required" }
        // Each event is processed as its own job, off the caller's thread; the session-ended event
        // at once, so it is stored before the session's final batch.
        sdkInstance.taskHandler.submit(
            ProcessJob("TEST_IN_APP_EVENT_PROCESS_JOB", testInAppEventTrackingData.eventName == SESSION_TERMINATED) {
                processTestInAppEvent(testInAppEventTrackingData)
            }
        )
    }

    @Synchronized
    private fun processTestInAppEvent(eventData: TestInAppEventTrackingData) {
        try {
            sdkInstance.logger.log {
                "$tag processTestInAppEvent(): Trying to Track Test InApp Event: $eventData"
            }
            val controller = StorageProvider.getController(sdkInstance)
            val testInAppEventCache = StorageProvider.cardFragment(sdkInstance)
            // A missing session drops the event outright; unlike the two checks below, it does not
            // defer it.
            if (testInAppEventCache.getSession() == null) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): Test InApp Session Not found, returning" }
                return
            }
            // While isTestSessionTerminating() is true, events wait in pendingEvents and are only retried through
            // processPendingEvents.
            if (controller.isTestSessionTerminating()) {
                sdkInstance.logger.log {
                    "$tag processTestInAppEvent(): Session Termination in Progress, Adding Event to Cache"
                }
                pendingEvents.add(eventData)
                return
            }
            val campaignMeta = testInAppEventCache.getCampaignMeta()
            // For example, SHOW_NUDGE_TRIGGERED with null meta is parked, while ACTIVITY_LAUNCHED
            // with null meta continues to shouldTrackEvent, which returns true for it.
            if (campaignMeta == null && eventData.eventName in triggerEventNames) {
                sdkInstance.logger.log {
                    "$tag processTestInAppEvent(): TestInAppCampaign Meta Not found, adding it to cache"
                }
                pendingEvents.add(eventData)
                return
            }
            if (!shouldTrackEvent(eventData, campaignMeta)) {
                sdkInstance.logger.log {
                    "$tag processTestInAppEvent(): TestInAppEvent cannot be tracked for campaign type"
                }
                return
            }
            val session = testInAppEventCache.getSession()
            // The expiry check comes after the deferral checks, so deferred events are checked for
            // expiry only when replayed. The session-ended event is stored even for an expired session.
            if (eventData.eventName != SESSION_TERMINATED && controller.isSessionExpired(session)) {
                sdkInstance.logger.log {
                    "$tag processTestInAppEvent(): TestInApp Session is Expired, Returning. "
                }
                return
            }
            storeDataPoint(eventData, testInAppEventCache)
            sdkInstance.logger.log {
                "$tag processTestInAppEvent(): Test InApp Event Successfully Tracked, $eventData "
            }
        } catch (e: Throwable) {
            // Any failure is logged at level 1 and swallowed, so the event is lost and the caller
            // is never told.
            sdkInstance.logger.log(1, e) { "$tag trackTestInAppEvent(): " }
        }
    }

    @SuppressWarnings("ComplexCondition")
    private fun shouldTrackEvent(
        testInAppEventTrackingData: TestInAppEventTrackingData,
        campaignMeta: CampaignMeta?
    ): Boolean {
        sdkInstance.logger.log {
            "$tag shouldTrackTestInAppEvent(): Evaluating TestInApp Event : $testInAppEventTrackingData"
        }
        // Names not listed here fall through to true. For a "general" campaign of type
        // NON_INTRUSIVE, SHOW_INAPP_TRIGGERED returns false and SHOW_NUDGE_TRIGGERED returns true.
        when (testInAppEventTrackingData.eventName) {
            "SHOW_INAPP_TRIGGERED" -> {
                // A null meta makes the category null, which is not "general", so the condition
                // short-circuits to false before config() is reached; smart casting makes
                // campaignMeta non-null in the second operand.
                if (campaignMeta?.category != "general" ||
                        (
                            campaignMeta.config().inAppType() != "POP_UP" &&
                                campaignMeta.config().inAppType() != "FULL_SCREEN"
                            )
                ) {
                    return false
                }
            }
            "SHOW_NUDGE_TRIGGERED" -> {
                if (campaignMeta?.category != "general" ||
                        campaignMeta.config().inAppType() != "NON_INTRUSIVE"
                ) {
                    return false
                }
            }
            "SHOW_SELF_HANDLED_TRIGGERED" -> {
                if (campaignMeta?.category != "general" ||
                        campaignMeta.config().inAppType() != "SELF_HANDLED"
                ) {
                    return false
                }
            }
            "TRIGGER_TEST_INAPP_EVENT_TRIGGERED" -> {
                // A "smart" campaign accepts this event whatever its in-app type.
                if (campaignMeta?.category != "smart") {
                    return false
                }
            }
        }
        return true
    }

    private fun storeDataPoint(
        eventData: TestInAppEventTrackingData,
        testInAppEventCache: CardFragment
    ) {
        sdkInstance.logger.log { "$tag storeDataPoint() : Track Test InApp Event -  $eventData" }
        // The timestamp is taken at storage time, so a deferred event carries the time it was
        // replayed, not the time it was first tracked.
        val dataPoint =
            TestInAppDataPoint(
                eventData.eventName,
                eventData.attributes.toMap(),
                eventData.deviceInfo,
                TimeUtils.currentTimestamp()
            )
        testInAppEventCache.addDataPoint(dataPoint)
    }

    private companion object {
        /**
         * This name both marks the job as immediate in trackTestInAppEvent and exempts the event
         * from the expiry check.
         */
        const val SESSION_TERMINATED = "TEST_INAPP_SESSION_TERMINATED"
    }
}
