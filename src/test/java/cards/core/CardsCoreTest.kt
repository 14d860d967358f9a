/*
 * Tests the cards core pieces on their own. The card evaluator's show rules are checked against
 * show count, daily time slot and expiry. Its delay and deadline checks are probed at their exact
 * boundaries. The template parser turns JSON into the model and rejects unknown types. Campaign
 * state and sync interval round-trip through JSON.
 */
package cards.core

import cards.entity.CardCampaign
import cards.entity.DisplayRules
import cards.entity.SyncInterval
import cards.entity.Timing
import cards.model.CampaignState
import cards.model.Container
import cards.model.Showtime
import cards.model.Template
import cards.model.Widget
import cards.model.action.NavigateAction
import cards.style.ContainerStyle
import cards.style.TextStyle
import cards.types.ActionType
import cards.types.NavigationType
import cards.types.TemplateType
import cards.types.WidgetType
import java.util.Calendar
import logging.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class CardsCoreTest {
    private val logger = Logger("test", 5)
    private val evaluator = CardEvaluator(logger)
    /**
     * now is in milliseconds, while card expiry is given in seconds, hence the division by 1000
     * below.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() = TestSdk.reset()

    /**
     * A max show count of -1 means no limit, and an empty Showtime means no time slot; both are
     * defaults here.
     */
    private fun card(maxShows: Long = -1, shown: Long = 0, showtime: Showtime = Showtime("", ""), expiresAt: Long = -1) =
        CardCampaign(
            "c1", "Offers", Template(TemplateType.BASIC, emptyList(), emptyMap()), DisplayRules(maxShows, showtime),
            CampaignState(shown, false, -1, -1, shown), expiresAt, true, Timing(-1), false
        )

    /**
     * Hours wrap at 24, so at 23 the next-hour slot is from 00:00 to 01:00.
     */
    private fun slot(fromHour: Int, toHour: Int, toMinute: Int) = Showtime(
        "%02d:00".format(fromHour % 24), "%02d:%02d".format(toHour % 24, toMinute)
    )

    @Test
    fun showCountSlotAndExpiryDecide() {
        assertTrue(evaluator.canShowCard(card(), now))
        assertFalse(evaluator.canShowCard(card(maxShows = 3, shown = 3), now))
        assertTrue(evaluator.canShowCard(card(maxShows = 3, shown = 2), now))
        assertTrue(evaluator.canShowCard(card(maxShows = -1, shown = 500), now))

        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // A slot from the current hour's :00 to :59 contains now; one starting next hour does not.
        assertTrue(evaluator.canShowCard(card(showtime = slot(hour, hour, 59)), now))
        assertFalse(evaluator.canShowCard(card(showtime = slot(hour + 1, hour + 2, 0)), now))

        // Expiry is compared in seconds: one second in the past blocks the card, and a minute
        // ahead allows it.
        assertFalse(evaluator.canShowCard(card(expiresAt = now / 1000 - 1), now))
        assertTrue(evaluator.canShowCard(card(expiresAt = now / 1000 + 60), now))
    }

    @Test
    fun delayAndDeadlineAreStrict() {
        // With the flag set, the check holds only when the last value exceeds 100 + 60 = 160: 160
        // fails and 161 passes. With the flag unset it always holds.
        assertFalse(evaluator.isWithinDelay(true, 60, 100, 160))
        assertTrue(evaluator.isWithinDelay(true, 60, 100, 161))
        assertTrue(evaluator.isWithinDelay(false, 60, 100, 0))
        // The third value must be strictly greater than 100 + 60: 160 gives false and 161 gives
        // true.
        assertFalse(evaluator.isBeforeDeadline(100, 60, 160))
        assertTrue(evaluator.isBeforeDeadline(100, 60, 161))
    }

    /**
     * The first button action has an unknown name, so the parser drops it and keeps only the
     * navigate action.
     */
    private val template = """{"type":"basic","containers":[{"id":7,"type":"basic","style":{"bgColor":"#ffffff"},"widgets":[
        {"id":1,"type":"text","content":"Hello","style":{"bgColor":"#000000","fontSize":14}},
        {"id":2,"type":"button","content":"Open","actions":[{"name":"dance","type":"screen","value":"x"},
          {"name":"navigate","type":"deeplink","value":"app://offers","kvPairs":{"from":"card"}}]}]}]}"""

    private fun parse(json: JSONObject) = TemplateParser(json, logger).parse()

    @Test
    fun basicTemplateParsesAndABadActionIsDropped() {
        val navigate = NavigateAction(ActionType.NAVIGATE, "app://offers", NavigationType.DEEPLINK, mapOf("from" to "card"))
        val widgets = listOf(
            Widget(1, WidgetType.TEXT, "Hello", TextStyle("#000000", 14), emptyList()),
            Widget(2, WidgetType.BUTTON, "Open", null, listOf(navigate))
        )
        val expected = Template(TemplateType.BASIC, listOf(Container(7, "basic", ContainerStyle("#ffffff"), widgets, emptyList())), emptyMap())
        assertEquals(expected, parse(JSONObject(template)))
    }

    @Test
    fun unknownTypeMissingContainersOrUnknownWidgetGiveNull() {
        assertNull(parse(JSONObject(template).put("type", "carousel")))
        assertNull(parse(JSONObject(template).apply { remove("containers") }))
        // Replacing text with video gives a widget type the parser rejects, which fails the whole
        // template.
        assertNull(parse(JSONObject(template.replace("\"text\"", "\"video\""))))
    }

    @Test
    fun stateAndSyncIntervalRoundTrip() {
        val state = CampaignState(2, true, 100, 200, 5)
        assertEquals(state, parseCampaignState(campaignStateToJson(state)))
        // A null JSON gives the default state: zero counts, not clicked and -1 timestamps.
        assertEquals(CampaignState(0, false, -1, -1, 0), parseCampaignState(null))
        val interval = SyncInterval(1, 2, 3, 4, 5)
        assertEquals(interval, parseSyncInterval(syncIntervalToJson(interval)))
        // A sync interval without its app_inbox value does not parse.
        assertNull(parseSyncInterval(syncIntervalToJson(interval).apply { remove("app_inbox") }))
    }
}
