/*
 * Tests AnalyticsConnectorImpl with the test context and an EventSubscriber. The shared instance
 * and the static client field are nulled by reflection before each test. The tests read what
 * reached the client through the events of the object the client getter returns. Together they
 * cover: a single connector instance, collection switched off by a published event, rejection of
 * empty origins and names, listener registration limits, and conditional user properties.
 */
package analytics.connector

import android.os.Bundle
import collection.CollectionConfig
import collection.DataCollectionEvent
import com.google.android.gms.internal.measurement.W0_2
import events.Event
import events.EventSubscriber
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class AnalyticsConnectorTest {
    private val subscriber = EventSubscriber()
    private lateinit var connector: AnalyticsConnector
    /**
     * A getter, so every read calls W0_2.f again with the test context.
     */
    private val client get() = W0_2.f(TestSdk.context, null, null, null, Bundle())

    @Before
    fun setUp() {
        TestSdk.reset()
        // the connector and the measurement client live for the process: start from neither
        for ((type, field) in listOf(AnalyticsConnectorImpl::class.java to "instance", W0_2::class.java to "client")) {
            // set(null, null) writes null into a static field; isAccessible lets it reach a
            // private one.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // The subscriber kept here is the one the tests publish to.
        connector = AnalyticsConnectorImpl.getInstance(CollectionConfig(true, true), TestSdk.context, subscriber)
    }

    @Test
    fun oneInstanceWhoseCollectionTheSubscriberSwitchesOff() {
        // A second getInstance call with another config and subscriber is expected to return the
        // first object, so the first call's settings stay.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(CollectionConfig(false, false), TestSdk.context, EventSubscriber()))
        connector.logEvent("app", "opened", null)
        // After this event with false, later logs are expected to be dropped, which is why only
        // "opened" reaches the client.
        subscriber.publish(Event(DataCollectionEvent::class.java, DataCollectionEvent(false)))
        connector.logEvent("app", "closed", Bundle())
        assertEquals(listOf("opened"), client.events.map { it.name })
    }

    @Test
    fun validInputReachesTheClientAndRejectedIsDropped() {
        connector.logEvent("app", "buy", Bundle().apply { putString("item", "x") })
        // An empty origin here and a blank name on the next line are both expected to be rejected.
        connector.logEvent("", "buy", null)
        connector.logEvent("app", " ", null)
        assertEquals(listOf("app/buy/x"), client.events.map { "${it.origin}/${it.name}/${it.params.getString("item")}" })
        connector.setUserProperty("app", "tier", "gold")
        // An empty property name is expected to be rejected, leaving only "tier".
        connector.setUserProperty("app", "", "x")
        assertEquals(mapOf("tier" to "gold"), connector.getUserProperties(false))
        assertEquals(25, connector.getMaxUserProperties("app"))
    }

    @Test
    fun listenersOnlyForFiamAndClxOnceEach() {
        val listener = object : Listener {}
        // Only the first registration for "fiam" and for "clx" gets a non-null result; repeats and
        // any other origin get null.
        assertEquals(listOf(true, false, true, false, false),
            listOf("fiam", "fiam", "clx", "clx", "other").map { connector.registerListener(it, listener) != null })
    }

    @Test
    fun conditionalUserPropertyComesBackUntilCleared() {
        connector.registerEventListener(EventListener("app", "trial", "on"))
        // The empty origin is expected to make this registration be rejected.
        connector.registerEventListener(EventListener("", "bad", "x"))
        val kept = connector.getConditionalUserProperties("app", null).map { it as EventListener }
        assertEquals(listOf("app/trial/on"), kept.map { "${it.origin}/${it.name}/${it.value}" })
        // The property is cleared by its name alone, and the same lookup afterwards is expected to
        // be empty.
        connector.clearConditionalUserProperty("trial", null, null)
        assertTrue(connector.getConditionalUserProperties("app", null).isEmpty())
    }
}
