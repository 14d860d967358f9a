// Stand-in for React Native's ReactPackage: a package of native modules that the host builds.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * A set of native modules, as an app's package list names it.
 */
fun interface ReactPackage {
    /** Builds the package's native modules for [reactContext]. */
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
