/*
 * Moves test in-app events from an in-memory store into stored event rows. It groups those rows
 * into batches of up to 100 events, each tagged with the test campaign's id and attributes, then
 * uploads the batches one by one and deletes each one after it uploads. batchAndSyncData is the
 * routine entry point. syncAndTerminateSession tracks a termination event and forces a final
 * batch-and-sync while the controller's terminating flag is set, then clears and deletes the test
 * session. Batch creation and upload share one lock, so on one instance they never overlap.
 */
package inapp.test

import android.content.Context
import core.exception.DataException
import core.model.FailureResult
import core.utils.appStateJson
import core.utils.utcToEpochMillis
import inapp.delivery.StorageProvider
import inapp.delivery.canSync
import inapp.delivery.toJson
import inapp.model.TestInAppBatch
import inapp.session.SessionTerminationMeta
import inapp.storage.TestInAppEventParser
import inapp.storage.entity.BatchEntity
import inapp.storage.entity.EventEntity
import json.JsonBuilder
import org.json.JSONObject
import sdk.SdkInstance
import utils.TimeUtils
import utils.currentTimeMillis

/**
 * Helper class for Test-inApp
 */
internal class TestInAppHelper(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.7.1_TestInAppHelper"
    private val lock = Any()

    /**
     * Build test inApp request meta
     */
    private fun buildRequestMeta(): JSONObject = JsonBuilder().put("appState", appStateJson())
        .put("request_time", currentTimeMillis()).build()

    /**
     * The termination event is tracked first so it lands in the final batches. Any exception is
     * logged and swallowed, but the finally block still resets the flag and calls
     * onTestSessionTerminated, so the controller is notified even when the flush fails.
     */
    fun syncAndTerminateSession(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        with(StorageProvider) {
            try {
                sdkInstance.logger.log { "$tag syncAndTerminateSession(): Sync And Terminate TestInApp Session" }
                TestInAppEventHelper.trackSessionTerminationEvent(sdkInstance, sessionTerminationMeta.data)
                // Flag checked by batchAndSyncData() while the session is being terminated
                getController(sdkInstance).setTestSessionTerminating(true)
                // This calls createAndSaveBatches() directly, because batchAndSyncData() returns
                // early whenever the controller's isTestSessionTerminating() is true.
                createAndSaveBatches(context)
                // A false result from syncData (sync not allowed, or an upload failed) is ignored
                // here; the session is still cleared and deleted.
                syncData(context)
                val statsUploader = statsUploader(context, sdkInstance)
                val controller = getController(sdkInstance)
                controller.clearTestSession()
                // The meta is read after clearTestSession and only feeds the log line; a null meta
                // logs "null" as the campaign id.
                val testInAppMeta = statsUploader.fetchTestInAppMeta()
                sdkInstance.logger.log { "$tag syncAndTerminateSession() : Test InApp Session Terminated for ${testInAppMeta?.campaignId}" }
                controller.deleteTestSession(context)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag syncAndTerminateSession(): " }
            } finally {
                val controller = getController(sdkInstance)
                controller.setTestSessionTerminating(false)
                controller.onTestSessionTerminated(context, sessionTerminationMeta)
            }
        }
    }

    fun batchAndSyncData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag batchAndSyncData(): Batch and Sync Test InApp Data" }
            // While syncAndTerminateSession is flushing, this call does no batching or upload, so
            // only that flush processes the pending events.
            if (StorageProvider.getController(sdkInstance).isTestSessionTerminating()) {
                sdkInstance.logger.log { "$tag writeEventsToStorage() : TestInApp Session Termination in Progress,Returning" }
                return
            }
            createAndSaveBatches(context)
            syncData(context)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag batchAndSyncData(): " }
        }
    }

    /**
     * Returns true only when a fetch comes back empty, meaning the stored batches are drained. It
     * returns false if sync isn't allowed, an upload fails or anything throws. A batch is deleted
     * only after its upload succeeds, so a failed batch and the batches after it stay stored for a
     * later call. Example: 150 stored batches are sent as 100, then 50, then an empty fetch
     * returns true.
     */
    fun syncData(context: Context): Boolean {
        synchronized(lock) {
            try {
                if (!context.canSync(sdkInstance)) return false
                sdkInstance.logger.log { "$tag syncData() : Sync TestInApp Data" }
                val statsUploader = StorageProvider.statsUploader(context, sdkInstance)
                while (true) {
                    val batches = statsUploader.fetchBatches(100).takeIf { it.isNotEmpty() } ?: run {
                        sdkInstance.logger.log { "$tag syncData() : Nothing found to send." }
                        return true
                    }

                    for (batch in batches) {
                        sdkInstance.logger.log { "$tag syncData() : Syncing batch, batch-id: ${batch.batchId}" }
                        // A fresh request meta is built for each batch, so each upload carries its
                        // own request_time.
                        val result = statsUploader.uploadBatch(
                            context = context,
                            batchId = batch.batchId, data = batch.batchData,
                            baseRequestMeta = buildRequestMeta()
                        )
                        if (result is FailureResult) {
                            sdkInstance.logger.log(1) { "$tag syncData() : Batch Syncing Failed, returning" }
                            return false
                        }
                        statsUploader.deleteBatch(batch)
                    }
                }
            } catch (throwable: Throwable) {
                when {
                    // A DataException is logged without its stack trace; any other throwable is
                    // logged with it.
                    throwable is DataException -> sdkInstance.logger.log(1) { "$tag syncData() : Account or SDK Disabled." }
                    else -> sdkInstance.logger.log(1, throwable) { "$tag syncData() : " }
                }
                return false
            }
        }
    }

    /**
     * Does nothing unless canSync passes and test meta exists. It first writes the in-memory
     * events out as rows, then consumes the rows 100 at a time. Each chunk becomes one batch that
     * is inserted before that chunk's events are deleted. Example: 230 events yield batches of
     * 100, 100 and 30. A -1 result from the insert or the delete stops the loop; if the delete
     * fails after the insert, those events stay stored and can be batched again later.
     */
    fun createAndSaveBatches(context: Context) {
        synchronized(lock) {
            try {
                if (!context.canSync(sdkInstance)) return
                sdkInstance.logger.log { "$tag createAndSaveBatches() : Create batches for TestInApp Data" }
                val statsUploader = StorageProvider.statsUploader(context, sdkInstance)
                val testInAppMeta =
                    statsUploader.fetchTestInAppMeta() ?: return sdkInstance.logger.log { "createAndSaveBatches() : Test InApp Meta is Null" }
                writeEventsToStorage(context)
                while (true) {
                    val events = statsUploader.fetchEvents(100).takeIf { it.isNotEmpty() } ?: break
                    val testInAppBatch = TestInAppBatch(
                        campaignId = testInAppMeta.campaignId,
                        attributes = testInAppMeta.attributes,
                        eventList = events.map { event -> TestInAppEventParser().parse(JSONObject(event.data)) }
                    ).toJson()
                    val batchRowId = statsUploader.insertBatch(
                        BatchEntity(
                            -1L,
                            batchData = testInAppBatch,
                            category = TimeUtils.currentTimestamp()
                        )
                    )
                    if (batchRowId == -1L) {
                        sdkInstance.logger.log(1) { "$tag createAndSaveBatches() : Error writing batch" }
                        break
                    }
                    if (statsUploader.deleteEvents(events) == -1L) {
                        sdkInstance.logger.log(1) { "$tag createAndSaveBatches() : Error deleting data points" }
                        break
                    }
                }
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(1, throwable) { "$tag createAndSaveBatches() : " }
            }
        }
    }

    fun writeEventsToStorage(context: Context) {
        try {
            sdkInstance.logger.log { "$tag writeEventsToStorage() : Writing Events to Storage" }
            val testInAppStore = StorageProvider.getTestInAppStore(sdkInstance)
            // With no current campaign id the in-memory events are left in place and nothing is
            // written.
            val campaignId = testInAppStore.getTestInAppMeta()?.campaignId ?: return
            val statsUploader = StorageProvider.statsUploader(context, sdkInstance)
            val eventsList = testInAppStore.testInAppEvents.toMutableList()
            // The events are copied before clearEvents, so the loop works on a snapshot; events
            // added after the clear stay in memory for the next call.
            testInAppStore.clearEvents()
            for (event in eventsList) {
                statsUploader.insertEvent(
                    EventEntity(
                        -1L,
                        campaignId = campaignId,
                        time = event.time.utcToEpochMillis(),
                        data = event.toJson().toString()

                    )
                )
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag writeEventsToStorage(): " }
        }
    }
}
