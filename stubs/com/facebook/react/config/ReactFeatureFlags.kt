// Stand-in for React Native's ReactFeatureFlags: the switches set before React starts.
package com.facebook.react.config

/**
 * Global React switches.
 */
object ReactFeatureFlags {
    /** Whether native modules are served through the TurboModule system. */
    @JvmField
    @Volatile
    var useTurboModules = false
}
