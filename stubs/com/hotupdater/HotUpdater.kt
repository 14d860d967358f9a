// Stand-in for hot-updater's HotUpdater: the JS bundle to run, downloaded or shipped.
package com.hotupdater

import android.content.Context
import java.io.File

/**
 * Over-the-air JS bundles.
 */
class HotUpdater {
    companion object {
        /** The bundle the app has downloaded into its files, else the bundle shipped in its assets. */
        fun getJSBundleFile(context: Context): String {
            val downloaded = File(context.filesDir, "hot-updater/index.android.bundle")
            return if (downloaded.isFile) downloaded.absolutePath else "assets://index.android.bundle"
        }
    }
}
