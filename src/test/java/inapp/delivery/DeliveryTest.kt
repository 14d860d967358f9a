/*
 * Tests in-app delivery for the INAPP instance. It covers picking the first eligible campaign from
 * a list, the fixed order of the evaluator's eligibility checks, and mapping payloads to config
 * meta by type. It also covers the delivery stats logger, which buffers stats per campaign, writes
 * them to the inapp_stats table and uploads them. Campaigns come from small helpers, and stats are
 * read back as the raw JSON rows of that table.
 */
package inapp.delivery

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import campaign.CampaignContext
import com.moengage.inapp.internal.InAppActivityTracker
import config.InAppConfigMeta
import config.NudgeConfigMeta
import config.SelfHandledConfigMeta
import dataserver.DataServer
import enums.CampaignPurpose
import enums.StatusCode
import enums.StatusCode.*
import meta.*
import model.CampaignPayload
import model.GlobalState
import model.InAppPayload
import model.SelfHandledPayload
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import position.InAppPosition
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private lateinit var sdk: SdkInstance
    private val context get() = TestSdk.context

    @Before
    fun setUp() {
        TestSdk.reset()
        sdk = TestSdk.instance("INAPP")
    }

    /**
     * Frequency capping turned off with zero counts, shared by every campaign and payload the
     * helpers build.
     */
    private val control = DeliveryControl(FrequencyCapping(false, 0, 0))

    /**
     * A portrait-only POP_UP campaign with no display rules and a zeroed state. Only id, expiry
     * and context vary.
     */
    private fun campaign(id: String, expiry: Long = 1000, context: CampaignContext? = CampaignContext(id)) = CampaignMeta(
        CampaignData(id, context, "POP_UP", null, null, setOf(ORIENTATION_PORTRAIT), control, expiry,
            DisplayControl(Rules(null, null))), CampaignState(0, 0)
    )

    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()

    /**
     * Reads rows until the cursor is exhausted; generateSequence stops at the first null.
     */
    private fun storedStats(): List<String> =
        InstanceDatabase.get(context, sdk).rawQuery("SELECT stats FROM inapp_stats", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun firstEligibleCampaignIsPickedAndTheOthersRecorded() {
        InAppActivityTracker.updateCurrentScreen("Main")
        // c0 already has a task scheduled, so it is passed over and gets no stats entry at all.
        StorageProvider.storage(sdk).scheduledCampaigns["c0"] = DelayedTaskScheduler.schedule(60, Runnable {})
        val list = listOf(campaign("c0"), campaign("c1", expiry = 10), campaign("c2"), campaign("c3"))
        // c1's expiry of 10 is below the global state's third value of 500, so it fails on expiry
        // and c2 is the first to pass.
        val chosen = CampaignEvaluator(sdk).getEligibleCampaignFromList(list, GlobalState(0, 0, 500), null, context)
        assertEquals("c2", chosen!!.meta.campaignId)
        StorageProvider.deliveryStatsLogger(sdk).writeStatsToStorage(context)
        val stats = JSONObject(storedStats().single())
        // Every campaign evaluated gets ATM. c1 also gets PRT_EXPIRY, and c3, evaluated after c2
        // was picked, gets PRT_HIGH_PRT_CMP_AVL.
        assertEquals(setOf("c1", "c2", "c3"), keys(stats))
        assertEquals(setOf("ATM", "PRT_EXPIRY"), keys(stats.getJSONObject("c1")))
        assertEquals(setOf("ATM"), keys(stats.getJSONObject("c2")))
        assertEquals(setOf("ATM", "PRT_HIGH_PRT_CMP_AVL"), keys(stats.getJSONObject("c3")))
    }

    @Test
    fun withoutScreenNothingIsPickedAndEvaluationFailuresAreRecorded() {
        InAppActivityTracker.updateCurrentScreen(null)
        // With no current screen nothing is picked. c0 has no campaign context and leaves no
        // stats, while c1 records EVL_INVALID_SCREEN.
        assertNull(CampaignEvaluator(sdk).getEligibleCampaignFromList(listOf(campaign("c0", context = null), campaign("c1")), GlobalState(0, 0, 1), null, context))
        StorageProvider.deliveryStatsLogger(sdk).writeStatsToStorage(context)
        assertEquals(setOf("ATM", "EVL_INVALID_SCREEN"), keys(JSONObject(storedStats().single()).getJSONObject("c1")))
    }

    /** A campaign that fails exactly the [failing] checks, evaluated as CampaignEvaluator runs them. */
    private fun evaluate(failing: Set<StatusCode>, viewCtx: Set<String>? = setOf("home")): StatusCode {
        // The Full screen holds three nudges, set up in the test below, so choosing it reaches the
        // on-screen limit. Busy has only TOP taken.
        val screen = if (MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED in failing) "Full" else "Busy"
        sdk.config.inAppConfig.blockedActivities = if (BLOCKED_ON_SCREEN in failing) setOf(screen) else emptySet()
        // Each argument takes its failing value only when its code is in failing. For example,
        // EXPIRY gives expiry 110, below the global state's 120, instead of 1000, and
        // CAMPAIGN_DELAY gives a delay of 50 instead of 10.
        val meta = CampaignData(
            "c1", null, "NON_INTRUSIVE",
            if (NUDGE_POSITION_UNAVAILABLE in failing) InAppPosition.TOP else InAppPosition.BOTTOM,
            if (CAMPAIGN_PURPOSE_SERVED in failing) CampaignPurpose.PUSH_OPT_IN else null,
            if (ORIENTATION_NOT_SUPPORTED in failing) setOf(ORIENTATION_LANDSCAPE) else setOf(ORIENTATION_PORTRAIT),
            DeliveryControl(FrequencyCapping(GLOBAL_DELAY !in failing, 2, if (CAMPAIGN_DELAY in failing) 50 else 10)),
            if (EXPIRY in failing) 110 else 1000,
            DisplayControl(Rules(if (INVALID_SCREEN in failing) "Other" else screen, setOf(if (INVALID_CONTEXT in failing) "cart" else "home")))
        )
        // A shown count of 2 against the capping's maximum of 2 fails MAX_COUNT, while 1 passes.
        val state = CampaignState(if (MAX_COUNT in failing) 2 else 1, 100)
        return CampaignEvaluator(sdk).isCampaignEligibleForDisplay(
            CampaignMeta(meta, state), viewCtx, screen, GlobalState(100, 50, 120), ORIENTATION_PORTRAIT, true
        )
    }

    @Test
    fun eligibilityChecksRunInOrder() {
        // The first three positions are filled on Full, and only TOP on Busy, which is why
        // NUDGE_POSITION_UNAVAILABLE uses TOP.
        InAppPosition.values().take(3).forEach { InAppActivityTracker.addNudgeOnScreen("Full", it) }
        InAppActivityTracker.addNudgeOnScreen("Busy", InAppPosition.TOP)
        val order = listOf(
            MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED, NUDGE_POSITION_UNAVAILABLE, CAMPAIGN_PURPOSE_SERVED,
            ORIENTATION_NOT_SUPPORTED, BLOCKED_ON_SCREEN, GLOBAL_DELAY, EXPIRY, INVALID_SCREEN, INVALID_CONTEXT,
            MAX_COUNT, CAMPAIGN_DELAY, SUCCESS
        )
        // drop(i) leaves codes i and later failing, so each run must report code i. For i = 0
        // every check fails and the first code is expected; for i = 11 only SUCCESS remains, which
        // fails nothing, and SUCCESS is returned.
        order.forEachIndexed { i, code -> assertEquals(code, evaluate(order.drop(i).toSet())) }
        // A null view context fails the context check even though every other check passes.
        assertEquals(INVALID_CONTEXT, evaluate(emptySet(), viewCtx = null))
        val evaluator = CampaignEvaluator(sdk)
        // The delay counts as elapsed when the second value minus the first exceeds the delay, or
        // when the flag is off: 200 - 100 = 100 exceeds 50, but not 100.
        assertTrue(evaluator.isDelayElapsed(100, 200, 50, true) && evaluator.isDelayElapsed(500, 0, 0, false))
        assertFalse(evaluator.isDelayElapsed(100, 200, 100, true))
    }

    /**
     * A payload with a delivery config delay of 5 and position TOP. Only the template type varies.
     */
    private fun payload(type: String) = InAppPayload("c1", CampaignContext("c1"), type, JSONObject(), control, 1, null,
        "t", emptySet(), JSONObject().put("delay", 5), null, InAppPosition.TOP)

    @Test
    fun payloadsMapToTheirConfigMeta() {
        // NON_INTRUSIVE maps to a nudge meta that keeps the delivery config, and POP_UP to exactly
        // the base config meta class.
        val nudge = payload("NON_INTRUSIVE").toInAppConfigMeta(sdk) as NudgeConfigMeta
        assertEquals(5, nudge.deliveryConfig.getInt("delay"))
        assertEquals(InAppConfigMeta::class.java, payload("POP_UP").toInAppConfigMeta(sdk).javaClass)
        val selfHandled = SelfHandledPayload("c2", CampaignContext("c2"), "SELF_HANDLED", JSONObject(), control, 1, null, "t", emptySet())
        // A self-handled payload is carried over as the same object, not a copy.
        assertSame(selfHandled, (selfHandled.toInAppConfigMeta(sdk) as SelfHandledConfigMeta).selfHandledPayload)
        // Any other payload subclass fails the cast inside the mapping.
        val other = object : CampaignPayload("c3", CampaignContext("c3"), "X", JSONObject(), control, 1, null, "t", emptySet()) {}
        assertThrows(ClassCastException::class.java) { other.toInAppConfigMeta(sdk) }
    }

    @Test
    fun statsAreBufferedStoredOnceAndUploaded() {
        val logger = StorageProvider.deliveryStatsLogger(sdk)
        // Two stats for the same campaign and code are grouped into one array in the order they
        // were added, and the second write adds no further row.
        logger.addStat(CampaignContext("c1"), "ATM", "t1")
        logger.addStat(CampaignContext("c1"), "ATM", "t2")
        logger.writeStatsToStorage(context)
        logger.writeStatsToStorage(context)
        assertEquals("""{"c1":{"ATM":["t1","t2"]}}""", storedStats().single())
        TestSdk.startServer()
        // A refused upload keeps the stored row.
        DataServer.refused.add("/v1/inapp/stats")
        logger.uploadStats(context)
        assertEquals(1, storedStats().size)
        // Once accepted, the upload sends the stored stats and removes their row.
        DataServer.refused.clear()
        logger.uploadStats(context)
        assertEquals("""{"ATM":["t1","t2"]}""", DataServer.inAppStats("INAPP").single().getJSONObject("c1").toString())
        assertTrue(storedStats().isEmpty())
    }

    @Test
    fun statsLoggingOffAddsNothingAndDropsTheBuffer() {
        // c2 is added while logging is off, and the write after it stores nothing, so c2 was never
        // buffered. c1 is buffered, then a write made while logging is off drops it, so the final
        // write has nothing to store.
        val logger = StorageProvider.deliveryStatsLogger(sdk)
        sdk.config.inAppConfig.isStatsLoggingEnabled = false
        logger.addStat(CampaignContext("c2"), "ATM", "t2")
        sdk.config.inAppConfig.isStatsLoggingEnabled = true
        logger.writeStatsToStorage(context)
        logger.addStat(CampaignContext("c1"), "ATM", "t1")
        sdk.config.inAppConfig.isStatsLoggingEnabled = false
        logger.writeStatsToStorage(context)
        sdk.config.inAppConfig.isStatsLoggingEnabled = true
        logger.writeStatsToStorage(context)
        assertTrue(storedStats().isEmpty())
    }
}
