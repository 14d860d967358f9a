/*
 * Tests how the plugin bridge starts up. PluginInitializer.initialize starts the SDK instance with
 * integration metadata and registers listeners. Their events are held until
 * PluginHelper.initialise is called with that app's account, and are then released in their
 * original order through the emitter set in setUp. The file also tests the shape of the push-click
 * payload. It also tests that a card sync result reaches the cards emitter only after the app's
 * handler is marked ready.
 */
package plugin.base

import account.AccountMeta
import app.cards.CardSyncListener
import app.cards.CardsEventHandlerRegistry
import app.cards.CardsEventHelper
import cards.CardHelper
import cards.internal.CardsFacade
import cards.internal.CardsInstance
import cards.serverCard
import com.moengage.core.MoEngage
import com.moengage.pushbase.internal.t_2
import dataserver.DataServer
import events.CardEvent
import events.CardSyncEvent
import events.SyncType
import featurehelper.FeatureHelper
import integration.IntegrationMeta
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PushService
import pushhelper.PushHelper
import region.DataCenterRegion
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class PluginInitializerTest {
    /**
     * Records every emitted event as its name, a space and its JSON data, so whole events can be
     * compared as strings.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        TestSdk.reset()
        // These registries are shared across tests, so they are cleared to keep registrations from
        // earlier tests from emitting here.
        t_2.listeners.clear()
        InstanceRegistry.getSdkInstances().clear()
        // Routes every event into events so that it can be asserted on.
        PluginHelper.setEventEmitter { name, data -> events += "$name $data" }
    }

    private fun initialize(appId: String) = PluginInitializer.initialize(
        MoEngage.Builder(TestSdk.context, appId, DataCenterRegion.DATA_CENTER_3), IntegrationMeta("react_native", "1.0")
    )

    @Test
    fun initializeStartsTheSdkAndEventsOfItsListenersReachJsOnceJsIsReady() {
        initialize("APP1")
        assertEquals(IntegrationMeta("react_native", "1.0"), InstanceRegistry.getIntegrationInstance("APP1").integrationMeta)
        // Two tokens and a user deletion arrive before JS is ready for APP1.
        t_2.notifyTokenAvailable("f1", PushService.FCM, "MoE")
        t_2.notifyTokenAvailable("h1", PushService.PUSH_KIT, "MoE")
        FeatureHelper.getAccountListener("APP1")!!.onUserDeletion(true)
        // None of these events has been emitted yet.
        assertTrue(events.isEmpty())

        // Marking JS as ready for APP1 flushes the held events in the order in which they arrived.
        PluginHelper.initialise("""{"accountMeta":{"appId":"APP1"}}""")
        val fcm = """MoEPushTokenGenerated {"platform":"android","token":"f1","pushService":"FCM"}"""
        val hms = """MoEPushTokenGenerated {"platform":"android","token":"h1","pushService":"PUSH_KIT"}"""
        val deletion = """MoEUserDeletion {"accountMeta":{"appId":"APP1"},"data":{"isUserDeletionSuccess":true}}"""
        assertEquals(listOf(fcm, hms, deletion), events)

        // The null entry is dropped, and the three click fields go to the top level of data,
        // leaving only gcm_title in payload.
        PushHelper.onNotificationClick("APP1", mapOf(
            "isDefaultAction" to false, "clickedAction" to JSONObject("""{"kind":"deeplink"}"""),
            "selfHandledPushRedirection" to true, "gcm_title" to "Hi", "empty" to null
        ))
        assertEquals("""MoEPushClicked {"accountMeta":{"appId":"APP1"},"data":{"platform":"android",""" +
            """"isDefaultAction":false,"clickedAction":{"kind":"deeplink"},"selfHandledPushRedirection":true,""" +
            """"payload":{"gcm_title":"Hi"}}}""", events.last())
    }

    @Test
    fun cardSyncsWaitUntilTheHandlerIsReadyThenReachTheEmitterInOrder() {
        TestSdk.startServer()
        DataServer.putCard("CARDS1", "Offers", serverCard("c1"))
        initialize("CARDS1")
        // This lookup uses registry.InstanceRegistry, which is not the plugin's InstanceRegistry
        // cleared in setUp.
        val sdk = registry.InstanceRegistry.getInstance("CARDS1")!!
        // The cards refresh callback is set in the background, so the test reads it by reflection
        // and polls for up to ten seconds until it becomes a CardSyncListener.
        val callback = CardsInstance::class.java.getDeclaredField("refreshCallback").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 10_000
        while (callback.get(CardsFacade.getInstance(sdk)) !is CardSyncListener && System.currentTimeMillis() < end) Thread.sleep(10)

        val emitted = mutableListOf<CardEvent>()
        CardsEventHelper.setCardsEventEmitter { emitted += it }
        // This sync finishes while the handler is not yet ready, so its result is not emitted.
        CardHelper.syncCards(TestSdk.context, "CARDS1")
        TestSdk.awaitTasks(sdk)
        assertTrue(emitted.isEmpty())

        // Marking the handler ready releases the held result, and the second sync then follows it.
        CardsEventHandlerRegistry.getInstance("CARDS1").markReady()
        CardHelper.syncCards(TestSdk.context, "CARDS1")
        TestSdk.awaitTasks(sdk)
        // Two events come out in order: the first sync, which had updates, and then the second,
        // which found nothing new.
        assertEquals(listOf(true, false), emitted.map { (it as CardSyncEvent).syncError!!.hasUpdates })
        assertTrue(emitted.all { it.accountMeta == AccountMeta("CARDS1") && (it as CardSyncEvent).syncType == SyncType.GENERIC_SYNC })
    }
}
