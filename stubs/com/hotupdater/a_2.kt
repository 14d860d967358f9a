// Stand-in for hot-updater's HotUpdater (obfuscated a_2; a is its companion, i getJSBundleFile).
package com.hotupdater

import android.content.Context
import java.io.File

/**
 * Over-the-air JS bundles.
 */
class a_2 {
    companion object a {
        /** The bundle the app has downloaded into its files, else the bundle shipped in its assets. */
        fun i(context: Context): String {
            val downloaded = File(context.filesDir, "hot-updater/index.android.bundle")
            return if (downloaded.isFile) downloaded.absolutePath else "assets://index.android.bundle"
        }
    }
}
