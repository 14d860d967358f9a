/*
 * Checks the app's startup wiring. setUp resets and reruns the application's onCreate, and the
 * tests read the SDK instance it registered. They then start MainActivity and inspect the React
 * instance manager's component, bundle source, flags and native modules. They also check the
 * preference for a downloaded bundle and how configuration changes and new intents are passed on.
 */
package com.prinovan.consumer

import android.content.Intent
import android.net.Uri
import com.facebook.react.PackageList
import com.jalnorio.JalnorioModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import region.DataCenterRegion
import registry.InstanceRegistry
import testsupport.TestSdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun setUp() {
        TestSdk.reset()
        app.onCreate() // the start again, on the registry that reset() cleared
    }

    /**
     * Builds MainActivity and takes it through setup's create, start and resume steps, returning
     * the controller for later lifecycle calls.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startRegistersTheAppsInstanceAndRunsTheComponentWithThePackagesModules() {
        // The instance is looked up under the app id from the app's string resources, with the
        // data center, notification icon, color and log level 5 it was configured with.
        val sdk = InstanceRegistry.getInstance(app.getString(R.string.appId))!!
        assertEquals(DataCenterRegion.DATA_CENTER_3, sdk.config.dataCenter)
        assertEquals(R.drawable.ic_notification, sdk.config.notificationSettings!!.largeIcon)
        assertEquals(R.color.notification_color, sdk.config.notificationSettings!!.notificationColor)
        assertEquals(5, sdk.config.logSettings.level)

        start()
        val react = app.reactNativeHost.getReactInstanceManager()
        assertEquals("PBPConsumer", react.mainComponentName)
        // With no downloaded bundle, the bundle is loaded from assets, and developer support, the
        // new architecture and Fabric are all off.
        assertEquals("assets://index.android.bundle", react.jsBundleFile)
        assertFalse(react.useDeveloperSupport || react.isNewArchEnabled || react.isFabricEnabled)
        // Every module the package list creates must be registered in the running context under
        // its name.
        PackageList(app.reactNativeHost).getPackages().flatMap { it.createNativeModules(react.currentReactContext) }
            .forEach { assertNotNull(react.currentReactContext.getNativeModule(it.getName())) }
        assertTrue(react.currentReactContext.getNativeModule("Jalnorio") is JalnorioModule)
    }

    @Test
    fun aDownloadedBundleIsTheOneThatRuns() {
        // A file with no content at hot-updater/index.android.bundle is enough: the file's
        // presence makes the manager load it instead of the asset bundle.
        val bundle = File(app.filesDir, "hot-updater/index.android.bundle").apply { parentFile!!.mkdirs(); writeText("") }
        start()
        assertEquals(bundle.absolutePath, app.reactNativeHost.getReactInstanceManager().jsBundleFile)
    }

    @Test
    fun aConfigurationChangeReachesThePluginAndANewIntentTheReactInstance() {
        val activity = start()
        // The log is cleared first, so a matching line can only come from this configuration
        // change.
        ShadowLog.clear()
        RuntimeEnvironment.setQualifiers("+land")
        activity.configurationChange()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("PluginHelper onConfigurationChanged()") })

        // The new intent becomes the activity's intent and is passed to the React instance manager
        // exactly once.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("pbp://offers"))
        activity.newIntent(intent)
        assertSame(intent, activity.get().intent)
        assertEquals(listOf(intent), app.reactNativeHost.getReactInstanceManager().newIntents)
    }
}
