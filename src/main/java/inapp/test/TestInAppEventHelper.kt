/*
 * Turns app lifecycle and display calls into test in-app events and hands each one to the event
 * processor of the SDK instance it belongs to. Delivery-failure and shown events are sent only
 * when a stored test session exists and its campaign id matches the caller's. The other events are
 * sent without any session check here, so the processor decides whether to keep them. Activity
 * launch is tracked for every registered instance on a background executor. Every event carries
 * device info from LayoutUtils, and every method ends in trackTestInAppEvent.
 */
package inapp.test

import threading.ThreadUtils
import sdk.SdkInstance
import session.SessionTerminationType
import sdk.properties.EventAttributes
import testmodel.TestInAppEventTrackingData
import android.content.Context
import position.InAppPosition
import registry.InstanceRegistry
import inapp.delivery.LayoutUtils
import inapp.delivery.StorageProvider

internal object TestInAppEventHelper {

    fun trackActivityLaunchEvent(context: Context) {
        // Only the submission happens on the caller's thread; the loop over all instances,
        // including any stats uploader creation, runs on the executor.
        ThreadUtils.executor().execute { trackLaunchForAllInstances(context) }
    }

    fun trackDeliveryFunnelError(
        sdkInstance: SdkInstance,
        reason: String,
        campaignId: String?
    ) {
        // Without a stored test session nothing is tracked, so this event cannot reach the
        // processor for a non-test session.
        val testInAppSession =
            StorageProvider.cardFragment(sdkInstance).getSession()
                ?: return
        // Kotlin equality is used, so a null campaignId matches only when the session's id is null
        // as well; any other mismatch drops the event silently.
        if (testInAppSession.campaignId != campaignId) {
            return
        }
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackDeliveryFunnelError(): " +
                "Track Delivery Funnel Event for CampaignId:$campaignId ,Reason: $reason"
        }

        // The failure reason is the event's only attribute, stored under the key "reason".
        val eventAttributes = EventAttributes().apply { addAttribute("reason", reason) }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "DELIVERY_FAILURE",
                attributes = eventAttributes,
                deviceInfo = LayoutUtils.deviceInfo(sdkInstance)
            )
        )
    }

    fun trackInAppShownEvent(sdkInstance: SdkInstance, campaignId: String) {
        val testInAppCache =
            StorageProvider.cardFragment(sdkInstance).getSession()
                ?: return
        if (testInAppCache.campaignId != campaignId) {
            return
        }
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackInAppShownEvent(): Track InApp Shown Event - $campaignId"
        }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "TEST_INAPP_SHOWN",
                deviceInfo = LayoutUtils.deviceInfo(sdkInstance)
            )
        )
    }

    private fun trackLaunchForAllInstances(context: Context) {
        // Only the instance half of each registry entry is used.
        for ((_, sdkInstance) in InstanceRegistry.getAllInstances()) {
            // When isMetaSynced() is false, a new stats uploader is created and saved to the card fragment
            // before the launch event is tracked for this instance.
            if (!StorageProvider.getController(sdkInstance).isMetaSynced()) {
                sdkInstance.logger.log {
                    "InApp_8.7.1_TestInAppEventHelper trackActivityLaunchEvent(): Meta sync is pending, Updating Test InAppCache"
                }
                // The stats uploader is rebuilt only while meta sync is pending; otherwise the
                // card fragment keeps the one it already has.
                val statsUploader = StorageProvider.createStatsUploader(context, sdkInstance)
                StorageProvider.cardFragment(sdkInstance).saveStatsUploader(statsUploader)
            }

            sdkInstance.logger.log {
                "InApp_8.7.1_TestInAppEventHelper trackActivityLaunchEvent(): Activity Launched"
            }

            trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(
                    eventName = "ACTIVITY_LAUNCHED",
                    deviceInfo = LayoutUtils.deviceInfo(sdkInstance)
                )
            )
        }
    }

    fun trackSessionTerminationEvent(
        sdkInstance: SdkInstance,
        sessionTerminationType: SessionTerminationType
    ) {
        // No session or campaign check is made here, because the processor stores this event even
        // for an expired session.
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackSessionTerminationEvent(): " +
                "Session Termination Reason $sessionTerminationType"
        }
        val eventAttributes =
            EventAttributes().apply {
                addAttribute(
                    "reason",
                    sessionTerminationType.name.lowercase()
                )
            }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                "TEST_INAPP_SESSION_TERMINATED",
                eventAttributes,
                deviceInfo = LayoutUtils.deviceInfo(sdkInstance)
            )
        )
    }

    fun trackShowInAppCalledEvent(sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackShowInAppCalledEvent(): "
        }
        // The processor keeps this event only when the session's campaign meta is "general" with
        // type POP_UP or FULL_SCREEN, and defers it while meta is missing.
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                "SHOW_INAPP_TRIGGERED",
                deviceInfo = LayoutUtils.deviceInfo(sdkInstance)
            )
        )
    }

    fun trackShowNudgeEvent(sdkInstance: SdkInstance, inAppPosition: InAppPosition) {
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackShowNudgeEvent(): $inAppPosition"
        }

        val eventAttributes =
            EventAttributes().apply { addAttribute("position", inAppPosition.name) }

        val testInAppEventTrackingData =
            TestInAppEventTrackingData(
                "SHOW_NUDGE_TRIGGERED",
                eventAttributes,
                LayoutUtils.deviceInfo(sdkInstance)
            )
        trackTestInAppEvent(sdkInstance, testInAppEventTrackingData)
    }

    /**
     * Every public method above ends here; the processor is looked up per instance on each call,
     * so no processor reference is held in this object.
     */
    fun trackTestInAppEvent(
        sdkInstance: SdkInstance,
        testInAppEventTrackingData: TestInAppEventTrackingData
    ) {
        sdkInstance.logger.log {
            "InApp_8.7.1_TestInAppEventHelper trackTestInAppEvent(): $testInAppEventTrackingData"
        }
        StorageProvider.testInAppEventProcessor(sdkInstance).trackTestInAppEvent(testInAppEventTrackingData)
    }
}
