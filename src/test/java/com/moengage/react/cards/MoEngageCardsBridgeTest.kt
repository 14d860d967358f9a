/*
 * Drives the cards bridge through the app's React instance manager, with cards served by the local
 * data server. start registers an instance and puts one Offers and one News card on the server.
 * call wraps each request in the account-meta envelope for that instance unless another app id is
 * given. The tests cover when sync events reach JS, the card queries and counters, tracking calls,
 * an unknown app id, and what logout sends before the cards cache is cleared.
 */
package com.moengage.react.cards

import cards.internal.CardsFacade
import cards.serverCard
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.prinovan.consumer.MainApplication
import dataserver.DataServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class MoEngageCardsBridgeTest {
    private lateinit var react: ReactInstanceManager
    private lateinit var sdk: SdkInstance

    @Before
    fun setUp() {
        TestSdk.reset()
        TestSdk.startServer()
        // The manager comes from the running application, so the bridge modules are those the app
        // itself registers.
        react = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.getReactInstanceManager()
    }

    /**
     * Sets sdk, so start must run before call, whose default app id reads it.
     */
    private fun start(appId: String) {
        sdk = TestSdk.instance(appId)
        DataServer.putCard(appId, "Offers", serverCard("c1"))
        DataServer.putCard(appId, "News", serverCard("c2"))
    }

    /**
     * The default appId is evaluated at each call, from whichever instance start set last.
     */
    private fun call(method: String, data: String = "{}", appId: String = sdk.instanceMeta.appId) =
        react.callNativeMethod("MoEngageCardsBridge", method, """{"accountMeta":{"appId":"$appId"},"data":$data}""")

    /**
     * Parses the data object out of the JSON string the call resolves with.
     */
    private fun data(method: String, data: String = "{}") = JSONObject(call(method, data)!!.value as String).getJSONObject("data")

    /**
     * Card ids in array order.
     */
    private fun ids(cards: JSONArray) = List(cards.length()) { cards.getJSONObject(it).getString("id") }

    private fun settle() = TestSdk.awaitTasks(sdk).also { TestSdk.idleMain() }

    /**
     * Counts the stored event rows with the given name.
     */
    private fun tracked(name: String) = InstanceDatabase.get(TestSdk.context, sdk)
        .query("events", null, "name = ?", arrayOf(name), null, null, null).use { it.count }

    @Test
    fun syncsReachJsOnceInitializedAndQueriesAnswerWithTheCards() {
        start("JSCARDS")
        val events = react.currentReactContext.getJSModule(RCTDeviceEventEmitter::class.java).events
        // A refresh made before initialize sends nothing to JS.
        call("refreshCards")
        settle()
        assertEquals(0, events.size)
        // Initialize then delivers the held sync as one PULL_TO_REFRESH event with hasUpdates
        // true.
        call("initialize")
        val synced = """{"accountMeta":{"appId":"JSCARDS"},"data":{"syncType":"PULL_TO_REFRESH","hasUpdates":true}}"""
        assertEquals(listOf(MoEngageCardsBridge.SYNC_EVENT to synced), events)
        // Loading the card section syncs as INBOX_OPEN. Nothing has changed on the server since
        // the last sync, so hasUpdates is false.
        call("onCardSectionLoaded")
        settle()
        assertEquals("""{"syncType":"INBOX_OPEN","hasUpdates":false}""", JSONObject(events.last().second as String).getString("data"))

        // The fetch resolves only after settling, with cards in the order they were put on the
        // server: c1, c2.
        val fetched = call("fetchCards")!!
        settle()
        val cards = JSONObject(fetched.value as String).getJSONObject("data").getJSONArray("cards")
        assertEquals(listOf("c1", "c2"), ids(cards))
        assertTrue(cards.getJSONObject(0).getString("template").contains(""""content":"Text of c1""""))
        // firstReceived is set when the card is first synced, so it is above 0.
        assertTrue(cards.getJSONObject(0).getJSONObject("campaignState").getLong("firstReceived") > 0)
        // Categories come back in the order the cards were put, and filtering by Offers yields
        // only c1.
        assertEquals("""["Offers","News"]""", data("getCardsCategories").getString("categories"))
        assertEquals(listOf("c1"), ids(data("getCardsForCategory", """{"category":"Offers"}""").getJSONArray("cards")))
        assertEquals(false, data("isAllCategoryEnabled").getBoolean("isAllCategoryEnabled"))
    }

    @Test
    fun cardCallsCountShowsClicksDeliveryAndDeletionAndAnUnknownAppGetsNothing() {
        start("APP1")
        call("refreshCards")
        settle()
        // Both synced cards count as new.
        assertEquals(2, data("getNewCardsCount").getInt("newCardsCount"))
        // Showing a card stores one impression event.
        call("cardShown", """{"card":{"id":"c1"}}""")
        assertEquals(1, tracked("MOE_CARD_IMPRESSION"))
        // After only c1 is clicked, c2 remains unclicked, giving a count of 1.
        call("cardClicked", """{"card":{"id":"c1"}}""")
        assertEquals(1, data("getUnClickedCardsCount").getInt("unClickedCardsCount"))
        call("cardClicked", """{"card":{"id":"c2"}}""")
        // Unloading the section sends the card states to the server, where both cards are now
        // marked clicked.
        call("onCardSectionUnLoaded")
        settle()
        assertTrue(DataServer.cardsAccount("APP1").cards.values.all { it.getJSONObject("state").getBoolean("isClicked") })
        // Marking cards delivered resets the new-card count to 0.
        call("cardDelivered")
        assertEquals(0, data("getNewCardsCount").getInt("newCardsCount"))
        call("deleteCards", """{"cards":[{"id":"c2"}]}""")
        assertEquals(listOf("c1"), ids(data("getCardsInfo").getJSONArray("cards")))
        // A refresh after initialize, with no server changes, emits an event with hasUpdates
        // false.
        call("initialize")
        call("refreshCards")
        settle()
        assertTrue(react.currentReactContext.getJSModule(RCTDeviceEventEmitter::class.java).events.last().second.toString().contains(""""hasUpdates":false"""))

        // For an unknown app id, the fetch is rejected with CARDS_ERROR once the main looper runs,
        // while the count query answers with 0 rather than failing.
        val fetched = call("fetchCards", appId = "NOPE")!!
        TestSdk.idleMain()
        assertEquals("CARDS_ERROR", fetched.errorCode)
        assertEquals("""{"newCardsCount":0}""", JSONObject(call("getNewCardsCount", appId = "NOPE")!!.value as String).getString("data"))
    }

    @Test
    fun logoutReportsTheEventsAndPushesTheCardsChangesBeforeClearing() {
        start("APP1")
        call("refreshCards")
        settle()
        call("cardShown", """{"card":{"id":"c1"}}""")
        // There is no settle after logout, yet the server already holds the impression event and
        // the shown card's state, and the cache's shown ids are empty.
        react.callNativeMethod("MoEReactBridge", "logout", """{"accountMeta":{"appId":"APP1"},"data":{}}""")
        assertEquals("MOE_CARD_IMPRESSION", DataServer.users["APP1"]!![""]!!.getJSONArray("events").getJSONObject(0).getString("name"))
        assertTrue(DataServer.cardsAccount("APP1").cards["c1"]!!.has("state"))
        assertTrue(CardsFacade.getCache(sdk).shownIds.isEmpty())
    }
}
