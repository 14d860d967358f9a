package inapp.test

import android.content.ContentValues
import dataserver.DataServer
import inapp.delivery.StorageProvider
import inapp.delivery.toJson
import inapp.session.SessionTerminationMeta
import inapp.storage.entity.EventEntity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import session.SessionTerminationType
import testmodel.TestInAppDataPoint
import testsupport.TestSdk
import utils.TimeUtils

@RunWith(RobolectricTestRunner::class)
class TestInAppHelperTest {
    private lateinit var sdk: SdkInstance
    private lateinit var helper: TestInAppHelper
    private val context get() = TestSdk.context
    private val repository get() = StorageProvider.getRepository(context, sdk)

    @Before
    fun setUp() {
        TestSdk.reset()
        sdk = TestSdk.instance("TESTBATCH")
        helper = TestInAppHelper(sdk)
        InstanceDatabase.get(context, sdk).insert("test_inapp_meta", null, ContentValues().apply {
            put("campaign_id", "c1")
            put("attributes", "{}")
            put("expiry_time", Long.MAX_VALUE)
        })
    }

    private fun point(name: String) = TestInAppDataPoint(name, emptyMap(), JSONObject(), TimeUtils.currentTimestamp())

    private fun storeEvents(count: Int) =
        repeat(count) { repository.insertEvent(EventEntity(-1, "c1", 0, point("E$it").toJson().toString())) }

    private fun events(batches: List<JSONObject>) = batches.map { it.getJSONArray("events") }

    private fun names(events: JSONArray) = (0 until events.length()).map { events.getJSONObject(it).getString("name") }

    @Test
    fun storedEventsAreBatchedAndSentUntilRefused() {
        storeEvents(250)
        helper.createAndSaveBatches(context)
        assertEquals(listOf(100, 100, 50), events(repository.fetchBatches(100).map { it.batchData }).map { it.length() })
        assertTrue(repository.fetchEvents(100).isEmpty())
        TestSdk.startServer()
        DataServer.refused.add("/v1/inapp/test")
        assertFalse(helper.syncData(context))
        assertEquals(3, repository.fetchBatches(100).size)
        DataServer.refused.clear()
        assertTrue(helper.syncData(context))
        assertEquals(listOf(100, 100, 50), events(DataServer.testInAppBatches("TESTBATCH")).map { it.length() })
        assertTrue(repository.fetchBatches(100).isEmpty())
    }

    @Test
    fun terminationSendsEverythingAndEndsTheSession() {
        TestSdk.startServer()
        storeEvents(1)
        val cache = StorageProvider.cardFragment(sdk)
        cache.saveStatsUploader(repository)
        cache.addDataPoint(point("MEM"))
        val controller = StorageProvider.getController(sdk)
        controller.b0(true)
        helper.batchAndSyncData(context)
        assertEquals(1, repository.fetchEvents(100).size)
        controller.b0(false)
        helper.syncAndTerminateSession(context, SessionTerminationMeta(SessionTerminationType.SESSION_EXPIRED))
        assertFalse(controller.t())
        val batch = DataServer.testInAppBatches("TESTBATCH").single()
        assertEquals("c1", batch.getString("campaign_id"))
        assertTrue(names(batch.getJSONArray("events")).containsAll(listOf("E0", "MEM")))
        assertNull(cache.getSession())
        assertNull(repository.fetchTestInAppMeta())
    }
}
