/*
 * Tests the cards helper end to end against a local data server seeded with three cards in two
 * categories. Syncs and fetches run as SDK background tasks, so tests wait on them and then idle
 * the main looper where callbacks post there. The tests check fetched payloads and category
 * metadata, impression counting and expiry, how local changes are sent before the next pull and
 * survive an SDK reset, and inbox delivery events and sync listeners. Event counts are read
 * straight from the instance database's events table.
 */
package cards

import callbacks.RefreshCallback
import dataserver.DataServer
import entity.CardsMeta
import entity.CardsPayload
import entity.CardsSummary
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sync.SyncData
import testsupport.TestSdk

/** A card of the data server's wire form with one text widget. */
fun serverCard(id: String): JSONObject = JSONObject(
    """{"card_id":"$id","template":{"type":"basic","containers":[{"id":1,"type":"basic","widgets":[{"id":1,"type":"text","content":"Text of $id"}]}]}}"""
)

@RunWith(RobolectricTestRunner::class)
class CardHelperTest {
    private val context get() = TestSdk.context
    private lateinit var sdk: SdkInstance

    @Before
    fun setUp() {
        TestSdk.reset()
        // Cards put on the server keep insertion order, so categories come out as Offers then News
        // and card ids as c1, c2, c3.
        TestSdk.startServer()
        sdk = TestSdk.instance("APP1")
        DataServer.putCard("APP1", "Offers", serverCard("c1"))
        DataServer.putCard("APP1", "News", serverCard("c2"))
        DataServer.putCard("APP1", "Offers", serverCard("c3"))
    }

    // syncCards only schedules work; awaitTasks blocks until the instance's background tasks
    // finish.
    private fun sync() {
        CardHelper.syncCards(context, "APP1")
        TestSdk.awaitTasks(sdk)
    }

    private fun ids() = CardHelper.getCards(context, "APP1").map { it.id }

    // Counts stored event rows with the given name, used to check impressions and deliveries.
    private fun events(name: String) = InstanceDatabase.get(context, sdk)
        .query("events", null, "name = ?", arrayOf(name), null, null, null).use { it.count }

    @Test
    fun fetchGivesTheUsersCardsAndReadsAnswerFromTheSync() {
        // Cards read as disabled until a fetch has stored the server's answer.
        assertFalse(CardHelper.isEnabled(context, "APP1"))
        var payload: CardsPayload? = null
        CardHelper.fetchCards(context, "APP1") { payload = it }
        TestSdk.awaitTasks(sdk)
        TestSdk.idleMain()
        assertEquals(listOf("c1", "c2", "c3"), payload!!.cards.map { it.id })
        assertEquals(CardsMeta(false, listOf("Offers", "News")), CardHelper.getCardsMeta(context, "APP1"))
        assertEquals(payload, CardHelper.getCardsResponse(context, "APP1"))
        assertTrue(CardHelper.isEnabled(context, "APP1"))
        assertEquals(listOf("c1", "c3"), CardHelper.getCardsByCategory(context, "Offers", "APP1")!!.cards.map { it.id })
        // The first figure later drops to 0 after openInbox while the second stays at the total
        // card count.
        assertEquals(CardsSummary(3, 3), CardHelper.getCardsSummary(context, "APP1"))

        var answered = false
        // For an unknown app the callback gets null, but only once the main looper runs, hence the
        // check before and after idling.
        CardHelper.fetchCards(context, "UNKNOWN") { answered = it == null }
        assertFalse(answered)
        TestSdk.idleMain()
        assertTrue(answered)
    }

    @Test
    fun showCardCountsOneImpressionUntilTheCardsAreCleared() {
        // The card's timing delay of 3600 sets its expiry to first-seen time plus 3600.
        DataServer.putCard("APP1", "Offers", serverCard("c4").put("timing", JSONObject().put("delay", 3600)))
        sync()
        val card = CardHelper.getCards(context, "APP1").first { it.id == "c4" }
        CardHelper.showCardForApp(context, card, 0, "APP1")
        // Showing the same card twice counts once: both show counts stay at 1 and one impression
        // event is stored.
        CardHelper.showCardForApp(context, card, 0, "APP1")
        val state = card.campaign.state
        assertEquals(listOf(1L, 1L), listOf(state.localShowCount, state.totalShowCount))
        assertTrue(state.firstSeen > 0)
        assertEquals(state.firstSeen + 3600, card.campaign.expiresAt)
        assertEquals(1, events("MOE_CARD_IMPRESSION"))
        // The stored copy equals the in-memory card, so the show state was written back.
        assertEquals(card, CardHelper.getCards(context, "APP1").first { it.id == "c4" })

        CardHelper.clearCards(context, "APP1")
        // After clearCards the card counts as unseen again, so one more show adds an impression
        // and raises the total to 2.
        CardHelper.showCard(context, card, 0)
        assertEquals(2, events("MOE_CARD_IMPRESSION"))
        assertEquals(2L, state.totalShowCount)
    }

    @Test
    fun changesAreSentBeforeThePullAndOutliveARestart() {
        sync()
        // Destructuring takes the first two cards, c1 and c2; c2 is then deleted locally.
        val (first, second) = CardHelper.getCards(context, "APP1")
        first.campaign.state.isClicked = true
        CardHelper.updateCard(context, first)
        CardHelper.deleteCardForApp(context, second, "APP1")
        assertEquals(listOf("c1", "c3"), ids())
        sync()
        // The pending changes are posted before cards are pulled, so the server already reflects
        // the click and deletion.
        assertEquals(listOf("POST /v1/cards/changes", "GET /v1/cards"), DataServer.received.takeLast(2))
        val onServer = DataServer.cardsAccount("APP1").cards
        assertEquals(setOf("c1", "c3"), onServer.keys)
        assertTrue(onServer.getValue("c1").getJSONObject("state").getBoolean("isClicked"))

        // After reset a new instance reads the same cards and click state from storage.
        TestSdk.reset()
        TestSdk.instance("APP1")
        assertEquals(listOf("c1", "c3"), ids())
        assertTrue(CardHelper.getCards(context, "APP1")[0].campaign.state.isClicked)
    }

    @Test
    fun openInboxDeliversNewCardsOnceAndTheListenerHearsEverySync() {
        val heard = mutableListOf<SyncData?>()
        // The listener is called after every sync, including ones started by openInbox and
        // refresh.
        CardHelper.setCardsListener("APP1") { heard.add(it) }
        sync()
        val inbox = mutableListOf<SyncData?>()
        CardHelper.openInbox(context, "APP1") { inbox.add(it) }
        TestSdk.awaitTasks(sdk)
        assertEquals(3, events("MOE_CARD_DELIVERED"))
        assertEquals(CardsSummary(0, 3), CardHelper.getCardsSummary(context, "APP1"))
        // Opening the inbox sends one delivered event per card, three here, and reports no
        // updates.
        assertEquals(listOf(SyncData(false)), inbox)

        DataServer.putCard("APP1", "News", serverCard("c5"))
        var refreshed: SyncData? = null
        CardHelper.refreshCards(context, "APP1") { refreshed = it }
        // The new card c5 raises delivered events to four, so cards already delivered are not
        // counted again.
        CardHelper.openInbox(context, "APP1", RefreshCallback { })
        TestSdk.awaitTasks(sdk)
        assertEquals(SyncData(true), refreshed)
        assertEquals(4, events("MOE_CARD_DELIVERED"))
        // The four syncs report updates in order: the first sync, openInbox, refresh with c5, and
        // the second openInbox.
        assertEquals(listOf(true, false, true, false), heard.map { it!!.hasUpdates })

        // Starting non-null shows that the unknown app's callback ran with null before openInbox
        // returned.
        var unknown: SyncData? = SyncData(true)
        CardHelper.openInbox(context, "UNKNOWN") { unknown = it }
        assertNull(unknown)
    }
}
