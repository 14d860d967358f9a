// Stand-in for React Native's ReactNativeHost: the app's React settings; it starts the React instance.
package com.facebook.react

import android.app.Application

/**
 * Holds the app's React settings and its one React instance.
 */
abstract class ReactNativeHost(private val app: Application) {
    /**
     * React Native's host can drop this instance through clear(); this stub has no such method.
     */
    private var instance: ReactInstanceManager? = null

    /** The application this host belongs to. */
    protected fun getApplication(): Application = app

    /** Whether JS comes from a development server instead of the bundle file. */
    abstract fun getUseDeveloperSupport(): Boolean

    /** The path of the JS bundle to run; null for the bundled asset. */
    protected open fun getJSBundleFile(): String? = null

    /** The name of the JS entry module. */
    protected open fun getJSMainModuleName(): String = "index.android"

    /** The packages whose native modules the instance holds. */
    protected abstract fun getPackages(): List<ReactPackage>

    /** Whether the new architecture is on. */
    protected open fun isNewArchEnabled(): Boolean = false

    /** The React instance, started from these settings on the first call. */
    @Synchronized
    fun getReactInstanceManager(): ReactInstanceManager = instance
        ?: ReactInstanceManager(app, getPackages(), getJSBundleFile(), getUseDeveloperSupport(), isNewArchEnabled())
            .also { instance = it }
}
