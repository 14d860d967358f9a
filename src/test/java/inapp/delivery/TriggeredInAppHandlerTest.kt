package inapp.delivery

import android.content.ContentValues
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import campaign.CampaignContext
import com.moengage.inapp.internal.d_2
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
    private val cache get() = StorageProvider.getCampaignCache(sdk).getCampaignMetaList()
    private val buy = CampaignEvent("buy", JSONObject())

    @Before
    fun setUp() {
        TestSdk.reset()
        // PathHandler keeps each app id's module state for the process.
        sdk = TestSdk.instance("TRIGGER${++run}")
        handler = TriggeredInAppHandler(context, sdk)
        d_2.updateCurrentScreen("Main")
    }

    private fun campaign(id: String, path: Boolean = false) = CampaignMeta(CampaignData(id, CampaignContext(id), "POP_UP",
        null, null, setOf(ORIENTATION_PORTRAIT), DeliveryControl(FrequencyCapping(false, 0, 0)), 4_000_000_000,
        DisplayControl(Rules(null, null)), if (path) SecondaryPath("p") else null, 0), CampaignState(0, 0))

    private fun storePaths(vararg ids: String) = preferences(context, sdk).edit().putString("trigger_paths_IN_APP",
        JSONObject(ids.associateWith { JSONObject("""{"primary_condition":{"included_filters":
        {"filter_operator":"or","filters":[{"action_name":"buy"}]}}}""") }).toString()).apply()

    private fun enable(on: Boolean) = preferences(context, sdk).edit().putBoolean("sdk_enabled", on).apply()

    /** The stats recorded so far: campaign id to its reasons, one per time recorded, sorted. */
    private fun reasons(): Map<String, List<String>> {
        StorageProvider.deliveryStatsLogger(sdk).writeStatsToStorage(context)
        val result = mutableMapOf<String, MutableList<String>>()
        InstanceDatabase.get(context, sdk).rawQuery("SELECT stats FROM inapp_stats", null).use { c ->
            while (c.moveToNext()) JSONObject(c.getString(0)).let { stats ->
                stats.keys().forEach { id ->
                    val campaign = stats.getJSONObject(id)
                    campaign.keys().forEach { r -> repeat(campaign.getJSONArray(r).length()) { result.getOrPut(id) { mutableListOf() } += r } }
                }
            }
        }
        return result.mapValues { it.value.sorted() }
    }

    @Test
    fun triggeredCampaignsWaitForMetaSyncThenShowInCacheOrder() {
        cache += listOf(campaign("c2"), campaign("c1"))
        storePaths("c1", "c2")
        handler.onSdkInitialised()
        handler.showTriggeredInAppIfPossible(buy)
        assertTrue(reasons().isEmpty())
        StorageProvider.getController(sdk).metaSynced = true
        handler.processPendingCampaignsIfAny()
        assertEquals(mapOf("c2" to listOf("ATM"), "c1" to listOf("ATM", "PRT_HIGH_PRT_CMP_AVL")), reasons())
    }

    @Test
    fun disabledModuleRegistersOnNextAppOpenOnceAndDeleteDataDropsPaths() {
        StorageProvider.getController(sdk).metaSynced = true
        cache += campaign("c1")
        enable(false)
        handler.onSdkInitialised()
        enable(true)
        storePaths("c1")
        handler.onAppOpen()
        handler.showTriggeredInAppIfPossible(buy)
        assertEquals(setOf("c1"), reasons().keys)
        handler.deleteData()
        storePaths("c1")
        handler.onSdkInitialised()
        handler.showTriggeredInAppIfPossible(buy)
        assertEquals(mapOf("c1" to listOf("ATM")), reasons()) // still the one show
    }

    @Test
    fun userNotOnAppLogsStatusOfCachedAndStoredCampaigns() {
        d_2.updateCurrentScreen(null)
        StorageProvider.getController(sdk).metaSynced = true
        cache += campaign("c1")
        InstanceDatabase.get(context, sdk).insert("inapp_campaigns", null, ContentValues().apply {
            put("campaign_id", "c5")
            put("expiry_time", 1)
            put("campaign", """{"meta":{"campaignId":"c5","campaignContext":{"campaignId":"c5"},"inAppType":"POP_UP",
                "supportedOrientations":[1],"deliveryControl":{"frequencyCapping":{"ignoreGlobalDelay":false,"maxCount":0,
                "minimumDelay":0}},"expiryTime":1,"displayControl":{"rules":{}}},"state":{"showCount":0,"lastShowTime":0}}""")
        })
        handler.onCampaignEvaluationSuccess(mapOf("c1" to buy, "c5" to buy, "c9" to buy))
        val status = listOf("TRIGGERED_CONDITION_USER_NOT_ON_APP")
        assertEquals(mapOf("c1" to status, "c5" to status), reasons())
        assertNull(StorageProvider.getLocalRepository(context, sdk).getCampaignById("c5"))
    }

    @Test
    fun metaSyncHandsSecondaryPathsOnAndTheirExpiryIsLogged() {
        cache += listOf(campaign("c3", path = true), campaign("c4"))
        handler.onSdkInitialised()
        handler.onMetaSyncCompleted()
        val end = System.currentTimeMillis() + 5_000
        while (reasons().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        TestSdk.awaitTasks(sdk)
        assertEquals(mapOf("c3" to listOf("TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED")), reasons())
    }

    companion object {
        private var run = 0
    }
}
