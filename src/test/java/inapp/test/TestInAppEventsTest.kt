/*
 * Tests how TestInAppEventHelper records test-session events into the cardFragment cache of a
 * fresh instance. startSession writes a test_inapp_meta row for c1 and tracks an activity launch,
 * which loads the session. Events land asynchronously, so each check first waits on
 * TestSdk.awaitTasks. Only events for the live session's campaign are kept, and trigger events
 * wait for the campaign meta.
 */
package inapp.test

import android.content.ContentValues
import campaign.CampaignConfig
import campaign.CampaignMeta
import inapp.delivery.StorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import position.InAppPosition
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class TestInAppEventsTest {
    private lateinit var sdk: SdkInstance
    private val cache get() = StorageProvider.cardFragment(sdk)

    @Before
    fun setUp() {
        TestSdk.reset()
        sdk = TestSdk.instance("TESTINAPP")
    }

    /** Stores a test session for c1 and launches an activity, as the app does before meta sync. */
    private fun startSession(live: Boolean) {
        // A live session ends a minute ahead; an expired one ended 1 ms ago.
        val expiryTime = System.currentTimeMillis() + if (live) 60_000 else -1
        InstanceDatabase.get(TestSdk.context, sdk).insert("test_inapp_meta", null, ContentValues().apply {
            put("campaign_id", "c1")
            put("attributes", "{}")
            put("expiry_time", expiryTime)
        })
        TestInAppEventHelper.trackActivityLaunchEvent(TestSdk.context)
        val end = System.currentTimeMillis() + 10_000
        // || binds looser than &&. Polling continues while no session is loaded or, for a live
        // one, while nothing is stored yet, for at most 10 s.
        while (System.currentTimeMillis() < end && (cache.getSession() == null || live && stored().isEmpty())) Thread.sleep(10)
    }

    private fun stored() = cache.testInAppEvents.map { it.eventName to it.attributes }

    @Test
    fun deliveryFailuresOfTheSessionCampaignAreStored() {
        startSession(live = true)
        TestInAppEventHelper.trackDeliveryFunnelError(sdk, "PRT_EXPIRY", "c1")
        // c2 is not the session's campaign, so its failure is dropped.
        TestInAppEventHelper.trackDeliveryFunnelError(sdk, "PRT_EXPIRY", "c2")
        TestSdk.awaitTasks(sdk)
        assertEquals(listOf("ACTIVITY_LAUNCHED" to emptyMap(), "DELIVERY_FAILURE" to mapOf("reason" to "PRT_EXPIRY")), stored())
    }

    @Test
    fun triggerEventsWaitForTheCampaignMeta() {
        startSession(live = true)
        val processor = StorageProvider.testInAppEventProcessor(sdk)
        // No campaign meta is saved yet, so the nudge event is held and only ACTIVITY_LAUNCHED is
        // stored.
        TestInAppEventHelper.trackShowNudgeEvent(sdk, InAppPosition.TOP)
        TestSdk.awaitTasks(sdk)
        assertEquals(1, stored().size)
        cache.saveCampaignMeta(CampaignMeta("general", CampaignConfig("POP_UP")))
        // Against POP_UP meta, the nudge trigger still stores nothing.
        processor.processPendingEvents()
        TestSdk.awaitTasks(sdk)
        assertEquals(1, stored().size)
        cache.saveCampaignMeta(null)
        TestInAppEventHelper.trackShowNudgeEvent(sdk, InAppPosition.TOP)
        TestSdk.awaitTasks(sdk)
        // With NON_INTRUSIVE meta, the pending nudge event is stored with its position.
        cache.saveCampaignMeta(CampaignMeta("general", CampaignConfig("NON_INTRUSIVE")))
        processor.processPendingEvents()
        TestSdk.awaitTasks(sdk)
        assertEquals("SHOW_NUDGE_TRIGGERED" to mapOf("position" to "TOP"), stored().last())
    }

    @Test
    fun expiredSessionStoresNothing() {
        startSession(live = false)
        TestInAppEventHelper.trackDeliveryFunnelError(sdk, "PRT_EXPIRY", "c1")
        TestSdk.awaitTasks(sdk)
        // An expired session stores neither the launch nor the failure.
        assertTrue(stored().isEmpty())
    }
}
