/*
 * Tests how TestInAppHelper moves stored test-session events to DataServer. createAndSaveBatches
 * turns events into batches, and syncData uploads them. syncAndTerminateSession sends everything
 * and ends the session. setUp stores a session for c1 with expiry Long.MAX_VALUE, so it never
 * expires during a test, then starts the server.
 */
package inapp.test

import android.content.ContentValues
import dataserver.DataServer
import inapp.delivery.StorageProvider
import inapp.session.SessionTerminationMeta
import inapp.storage.entity.EventEntity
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
        TestSdk.startServer()
    }

    private fun storeEvents(count: Int) = repeat(count) {
        // Inserts events E0, E1, … for c1 straight into the repository.
        repository.insertEvent(EventEntity(-1, "c1", 0, """{"name":"E$it","attributes":{},"device_info":{},"time":"t"}"""))
    }

    private fun sizes(batches: List<JSONObject>) = batches.map { it.getJSONArray("events").length() }

    @Test
    fun storedEventsAreBatchedAndSentUntilRefused() {
        storeEvents(250)
        helper.createAndSaveBatches(context)
        // 250 events split into batches of at most 100, giving 100, 100 and 50 and leaving the
        // events table empty.
        assertEquals(listOf(100, 100, 50), sizes(repository.fetchBatches(100).map { it.batchData }))
        assertTrue(repository.fetchEvents(100).isEmpty())
        DataServer.refused.add("/v1/inapp/test")
        // A refused upload returns false and keeps all three batches.
        assertFalse(helper.syncData(context))
        assertEquals(3, repository.fetchBatches(100).size)
        DataServer.refused.clear()
        // Once accepted, the batches arrive in order and are removed.
        assertTrue(helper.syncData(context))
        assertEquals(listOf(100, 100, 50), sizes(DataServer.testInAppBatches("TESTBATCH")))
        assertTrue(repository.fetchBatches(100).isEmpty())
    }

    @Test
    fun terminationSendsEverythingAndEndsTheSession() {
        storeEvents(1)
        val cache = StorageProvider.cardFragment(sdk)
        // The repository becomes the cache's stats uploader before the MEM data point is added.
        cache.saveStatsUploader(repository)
        cache.addDataPoint(TestInAppDataPoint("MEM", emptyMap(), JSONObject(), TimeUtils.currentTimestamp()))
        val controller = StorageProvider.getController(sdk)
        controller.setTestSessionTerminating(true)
        // While terminating, this call leaves the stored event untouched.
        helper.batchAndSyncData(context)
        assertEquals(1, repository.fetchEvents(100).size)
        controller.setTestSessionTerminating(false)
        // Termination sends E0 and MEM together in one batch for c1, clears the terminating flag,
        // and removes both the session and the stored meta.
        helper.syncAndTerminateSession(context, SessionTerminationMeta(SessionTerminationType.SESSION_EXPIRED))
        assertFalse(controller.isTestSessionTerminating())
        val batch = DataServer.testInAppBatches("TESTBATCH").single()
        val events = batch.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertTrue(batch.getString("campaign_id") == "c1" && events.containsAll(listOf("E0", "MEM")))
        // The elvis makes one assertion cover both: a remaining session fails it; otherwise the
        // stored meta must be null.
        assertNull(cache.getSession() ?: repository.fetchTestInAppMeta())
    }
}
