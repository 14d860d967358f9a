// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the new renderer is loaded.
package com.facebook.react.defaults

/**
 * The new architecture's switches; this host never loads the new renderer.
 */
object DefaultNewArchitectureEntryPoint {
    /** Whether the new renderer (Fabric) is loaded. */
    @JvmStatic
    val fabricEnabled: Boolean = false
}
