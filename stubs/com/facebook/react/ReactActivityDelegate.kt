// Stand-in for React Native's ReactActivityDelegate: starts an activity's JS component.
package com.facebook.react

/**
 * Starts [mainComponentName] in the React instance of [activity]'s application.
 */
open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {

    /** Whether the component is rendered with the new renderer. */
    protected open fun isFabricEnabled(): Boolean = false

    /** Starts the application's React instance, if not yet running, and the component in it. */
    internal fun loadApp() {
        val instance = (activity.application as ReactApplication).reactNativeHost.getReactInstanceManager()
        instance.currentReactContext.currentActivity = activity
        // Unlike React Native, no root view is made or set as the activity's content.
        instance.startApplication(mainComponentName, isFabricEnabled())
    }
}
