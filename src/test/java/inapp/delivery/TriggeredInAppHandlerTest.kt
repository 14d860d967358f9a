/*
 * Tests TriggeredInAppHandler against a fresh SDK instance per test. Trigger paths are written
 * straight into preferences under trigger_paths_IN_APP, and campaigns go into the campaign cache
 * or the database. Outcomes are read as delivery stats. Calls follow the app's order:
 * onSdkInitialised or onAppOpen registers the module, showTriggeredInAppIfPossible feeds an event,
 * and matched campaigns wait until metaSynced is set and processPendingCampaignsIfAny runs.
 */
package inapp.delivery

import android.content.ContentValues
import campaign.CampaignContext
import com.moengage.inapp.internal.InAppActivityTracker
import meta.*
import model.CampaignEvent
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class TriggeredInAppHandlerTest {
    private lateinit var sdk: SdkInstance
    private lateinit var handler: TriggeredInAppHandler
    private val context get() = TestSdk.context
    /**
     * += mutates the list this returns, which is how tests seed the cache.
     */
    private val cache get() = StorageProvider.getCampaignCache(sdk).getCampaignMetaList()
    private val buy = CampaignEvent("buy", JSONObject())

    @Before
    fun setUp() {
        TestSdk.reset()
        sdk = TestSdk.instance("TRIGGER${++run}") // PathHandler keeps each app id's paths
        handler = TriggeredInAppHandler(context, sdk)
        InAppActivityTracker.updateCurrentScreen("Main")
    }

    /**
     * A pop-up for orientation 1 with no display rules and state 0, 0.
     */
    private fun campaign(id: String) = CampaignMeta(CampaignData(id, CampaignContext(id),
        "POP_UP", null, null, setOf(1), DeliveryControl(FrequencyCapping(false, 0, 0)), 4_000_000_000,
        DisplayControl(Rules(null, null))), CampaignState(0, 0))

    private val prefs get() = preferences(context, sdk)

    /**
     * Every id gets the same primary condition, an event named buy. secondary is appended right
     * after primary_condition inside the same object, so it must begin with a comma.
     */
    private fun storePaths(vararg ids: String, secondary: String = "") = prefs.edit().putString("trigger_paths_IN_APP",
        JSONObject(ids.associateWith { JSONObject("""{"primary_condition":{"included_filters":
        {"filter_operator":"or","filters":[{"action_name":"buy"}]}}$secondary}""") }).toString()).apply()

    /** The stats recorded since the last call: campaign id to its reasons. */
    private fun stats(): Map<String, Set<String>> {
        StorageProvider.deliveryStatsLogger(sdk).writeStatsToStorage(context)
        val db = InstanceDatabase.get(context, sdk)
        // Reads the first row, or nothing from an empty table, then deletes every row.
        val row = db.rawQuery("SELECT stats FROM inapp_stats", null).use { if (it.moveToNext()) JSONObject(it.getString(0)) else JSONObject() }
        db.delete("inapp_stats", null, null)
        return row.keys().asSequence().associateWith { row.getJSONObject(it).keys().asSequence().toSet() }
    }

    @Test
    fun campaignsWaitForMetaSyncThenShowInCacheOrder() {
        cache += listOf(campaign("c2"), campaign("c1"))
        // commit() writes synchronously, so the flag is in place before onSdkInitialised reads it.
        prefs.edit().putBoolean("sdk_enabled", false).commit()
        handler.onSdkInitialised()
        prefs.edit().putBoolean("sdk_enabled", true).commit()
        storePaths("c1", "c2")
        handler.onAppOpen() // the module, disabled before, is registered now
        // Meta is not synced, so both matching campaigns wait and nothing is logged.
        handler.showTriggeredInAppIfPossible(buy)
        assertTrue(stats().isEmpty())
        StorageProvider.getController(sdk).metaSynced = true
        handler.processPendingCampaignsIfAny()
        // Pending campaigns run in cache order. c2 is tried first, and c1 is attempted but loses
        // to c2 with PRT_HIGH_PRT_CMP_AVL.
        assertEquals(mapOf("c2" to setOf("ATM"), "c1" to setOf("ATM", "PRT_HIGH_PRT_CMP_AVL")), stats())
    }

    @Test
    fun deleteDataDropsPathsAndModuleRegistersOnce() {
        StorageProvider.getController(sdk).metaSynced = true
        cache += campaign("c1")
        storePaths("c1")
        handler.onSdkInitialised()
        handler.deleteData()
        storePaths("c1")
        // The module registers only once. After deleteData drops the paths, this call does not
        // reload the re-stored ones, so buy matches nothing.
        handler.onSdkInitialised()
        handler.showTriggeredInAppIfPossible(buy)
        assertTrue(stats().isEmpty())
    }

    @Test
    fun userNotOnAppOrExpiredSecondaryPathLogsStatus() {
        // With no current screen, the user counts as not on the app.
        InAppActivityTracker.updateCurrentScreen(null)
        StorageProvider.getController(sdk).metaSynced = true
        cache += listOf(campaign("c1"), campaign("c3"))
        // c5 exists only in the database, with expiry_time 1.
        InstanceDatabase.get(context, sdk).insert("inapp_campaigns", null, ContentValues().apply {
            put("campaign_id", "c5")
            put("expiry_time", 1)
            put("campaign", """{"meta":{"campaignId":"c5","campaignContext":{"campaignId":"c5"},"inAppType":"","supportedOrientations":[],
"deliveryControl":{"frequencyCapping":{"ignoreGlobalDelay":false,"maxCount":0,"minimumDelay":0}},"expiryTime":1,
"displayControl":{"rules":{}}},"state":{"showCount":0,"lastShowTime":0}}""")
        })
        // c1 (cached) and c5 (stored) log USER_NOT_ON_APP, while the unknown c9 logs nothing. c5
        // is then gone from the repository.
        handler.onCampaignEvaluationSuccess(mapOf("c1" to buy, "c5" to buy, "c9" to buy))
        val notOnApp = setOf("TRIGGERED_CONDITION_USER_NOT_ON_APP")
        assertEquals(mapOf("c1" to notOnApp, "c5" to notOnApp), stats())
        assertNull(StorageProvider.getLocalRepository(context, sdk).getCampaignById("c5"))

        // c3's secondary condition, with no wait, lapses as soon as its primary event comes.
        storePaths("c3", secondary = ""","secondary_condition":{"included_filters":{"action_name":"pay"}}""")
        handler.onSdkInitialised()
        handler.showTriggeredInAppIfPossible(buy)
        var logged = stats()
        val end = System.currentTimeMillis() + 5_000
        // The expiry is logged asynchronously, so stats are polled every 20 ms for up to 5 s. Each
        // read clears the table, so the first non-empty read is kept.
        while (logged.isEmpty() && System.currentTimeMillis() < end) logged = stats().also { Thread.sleep(20) }
        assertEquals(mapOf("c3" to setOf("TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED")), logged)
    }
}

/**
 * Shared by every test here; setUp increments it before use, so the first instance id is TRIGGER1.
 */
private var run = 0
