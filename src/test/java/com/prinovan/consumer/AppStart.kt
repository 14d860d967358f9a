/*
 * Boots the application as Robolectric does from the manifest and prints a summary instead of
 * asserting anything. It reads the default SDK instance, the React instance manager's settings and
 * the native modules actually registered in the running React context.
 */
package com.prinovan.consumer

import com.facebook.react.PackageList
import dataserver.DataServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.InstanceRegistry

/**
 * Starts the app in its host as Android does (MainApplication from the manifest, then MainActivity),
 * with the data server stand-in on its setting's address, and prints what came up: `mvn -q -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The server listens on the URL from the app's own string resource and is started before
        // the activity, so requests made while the activity starts reach it.
        DataServer.start(app.getString(R.string.data_server_url))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A default instance exists only if the application's startup registered one. The !! fails
        // at once otherwise.
        val sdk = InstanceRegistry.getDefaultInstance()!!
        val react = app.reactNativeHost.getReactInstanceManager()
        // Modules are created from each package only to learn their names. The filter keeps those
        // the running React context actually holds.
        val modules = PackageList(app.reactNativeHost).getPackages().flatMap { it.createNativeModules(react.currentReactContext) }
            .map { it.getName() }.filter { react.currentReactContext.getNativeModule(it) != null }
        println(
            """
            |application: ${app.javaClass.name}
            |SDK instance: app id ${sdk.instanceMeta.appId}, ${sdk.config.dataCenter}, log level ${sdk.config.logSettings.level}
            |data server stand-in: ${app.getString(R.string.data_server_url)}
            |activity: ${activity.javaClass.name}
            |React: component ${react.mainComponentName}, bundle ${react.jsBundleFile}, developer support ${react.useDeveloperSupport}, new architecture ${react.isNewArchEnabled}
            |native modules: ${modules.joinToString()}
            """.trimMargin()
        )
    }
}
