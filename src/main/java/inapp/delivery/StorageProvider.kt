/*
 * Keeps a process-wide registry of the in-app module's objects, keyed by SDK instance and class.
 * Each is made lazily on first request and returned on every later request. Several accessors name
 * the same class, so getRepository, statsUploader and getLocalRepository share one
 * InAppRepository, getController and getMetaStorage share one controller, and storage and
 * getCampaignCache share one InAppCache. Objects that take a context keep the application context
 * from their first request; later contexts are ignored.
 */
package inapp.delivery

import android.content.Context
import inapp.storage.InAppRepository
import inapp.test.TestInAppEventProcessor
import inapp.test.TestInAppHelper
import sdk.SdkInstance
import storage.CardFragment

/**
 * Hands out the in-app module's objects: one of each per SDK instance, the same one every time.
 */
object StorageProvider {
    /**
     * Keyed by instance and class. Nothing here removes entries, so each object lasts as long as
     * the process.
     */
    private val objects = HashMap<Pair<SdkInstance, Class<*>>, Any>()

    /**
     * The lock makes creation happen once even when threads race. The cast holds because each
     * key's value was made by a create for that same T.
     */
    private inline fun <reified T : Any> of(sdkInstance: SdkInstance, create: () -> T): T =
        synchronized(objects) { objects.getOrPut(sdkInstance to T::class.java, create) as T }

    /** The instance's in-memory in-app state. */
    fun storage(sdkInstance: SdkInstance): InAppCache = of(sdkInstance) { InAppCache() }

    /** The instance's delivery stats recorder. */
    fun deliveryStatsLogger(sdkInstance: SdkInstance): DeliveryStatsLogger =
        of(sdkInstance) { DeliveryStatsLogger(sdkInstance) }

    /** The instance's in-app storage and data server calls. */
    fun getRepository(context: Context, sdkInstance: SdkInstance): InAppRepository =
        of(sdkInstance) { InAppRepository(context.applicationContext, sdkInstance) }

    /** The instance's in-app repository, as the test in-app cache loads its session from it. */
    fun createStatsUploader(context: Context, sdkInstance: SdkInstance): InAppRepository =
        getRepository(context, sdkInstance)

    /** The instance's test in-app cache. */
    fun cardFragment(sdkInstance: SdkInstance): CardFragment = of(sdkInstance) { CardFragment() }

    /** The instance's test in-app event tracker. */
    internal fun testInAppEventProcessor(sdkInstance: SdkInstance): TestInAppEventProcessor =
        of(sdkInstance) { TestInAppEventProcessor(sdkInstance) }

    /** The instance's in-app controller, as the triggered in-apps read the meta sync from it. */
    fun getMetaStorage(sdkInstance: SdkInstance): InAppController = getController(sdkInstance)

    /** The instance's in-app controller. */
    fun getController(sdkInstance: SdkInstance): InAppController = of(sdkInstance) { InAppController(sdkInstance) }

    /** The instance's in-memory in-app state, as it holds the triggered campaigns. */
    fun getCampaignCache(sdkInstance: SdkInstance): InAppCache = storage(sdkInstance)

    /** The instance's delivery stats recorder, as it records the triggered campaigns' statuses. */
    fun getCampaignStatusStore(sdkInstance: SdkInstance): DeliveryStatsLogger = deliveryStatsLogger(sdkInstance)

    /** The instance's in-app repository, as it holds the stored campaigns. */
    fun getLocalRepository(context: Context, sdkInstance: SdkInstance): InAppRepository =
        getRepository(context, sdkInstance)

    /** The instance's in-app repository, as it holds and sends the test in-app events and batches. */
    fun statsUploader(context: Context, sdkInstance: SdkInstance): InAppRepository =
        getRepository(context, sdkInstance)

    /** The instance's triggered in-app handler. */
    internal fun triggeredInAppHandler(context: Context, sdkInstance: SdkInstance): TriggeredInAppHandler =
        of(sdkInstance) { TriggeredInAppHandler(context.applicationContext, sdkInstance) }

    /** The instance's test in-app batcher and uploader. */
    internal fun testInAppHelper(sdkInstance: SdkInstance): TestInAppHelper = of(sdkInstance) { TestInAppHelper(sdkInstance) }

    /** The instance's test in-app cache, as its events are written to storage from it. */
    fun getTestInAppStore(sdkInstance: SdkInstance): CardFragment = cardFragment(sdkInstance)
}
