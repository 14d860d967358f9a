/*
 * Holds the steps that each suite repeats. reset clears the SDK registry and the data server so
 * that every test starts empty. instance starts an SDK instance the way the app does. awaitTasks
 * and idleMain let a test wait for background work and for main-thread work. Suites call reset
 * first, then startServer when they need the network, and then instance.
 */
package testsupport

import android.content.Context
import com.moengage.core.MoEngage
import com.prinovan.consumer.R
import dataserver.DataServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import region.DataCenterRegion
import registry.InstanceRegistry
import sdk.SdkInstance

/**
 * Test set-up shared by the suites: a clean registry, SDK instances, the data server stand-in.
 */
object TestSdk {
    /**
     * Robolectric provides a fresh application for each test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Forgets every SDK instance and everything the data server holds. */
    fun reset() {
        InstanceRegistry.instances.clear()
        // The default instance is cleared as well, so it cannot point to an instance from an
        // earlier test.
        InstanceRegistry.defaultInstance = null
        DataServer.reset()
    }

    /** Starts (as the app does) and returns the SDK instance for [appId]. */
    fun instance(appId: String): SdkInstance {
        MoEngage.initialise(MoEngage.Builder(context, appId, DataCenterRegion.DATA_CENTER_3).build())
        // The non-null assertion fails the test if initialise did not register the id.
        return InstanceRegistry.getInstance(appId)!!
    }

    /** Starts the data server stand-in on the app's data_server_url setting. */
    fun startServer() = DataServer.start(context.getString(R.string.data_server_url))

    /** Waits until the instance's task handler has run what was handed to it so far. */
    fun awaitTasks(sdkInstance: SdkInstance) {
        // A marker task counts the latch down, and the test fails if that marker has not run
        // within ten seconds.
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.execute { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    /** Runs what was posted to the main thread. */
    fun idleMain() = ShadowLooper.idleMainLooper()
}
