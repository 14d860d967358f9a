// Stand-in for SoLoader: loads React Native's native libraries, of which the host stand-in has none.
package com.facebook.soloader

import android.content.Context

/**
 * The native library loader.
 */
object SoLoader {
    /** Prepares native library loading for [context]; there are no native libraries to load here. */
    @JvmStatic
    fun init(context: Context, nativeExopackage: Boolean) {
    }
}
