/*
 * Tracks the foreground activity and the nudges on each screen by listening to an application's
 * lifecycle callbacks. A counter of started activities detects the first start, which is the app
 * opening, and the last stop, which is the app going to the background. Resumes and pauses update
 * the current activity and screen name, and destroying an activity forgets its nudges. The nudge
 * bookkeeping is synchronized on this object, while the screen and activity fields are volatile.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.push.token.TokenRegistrationHandler
import datareset.DataActionType
import datareset.DataResetHandler
import inapp.delivery.StorageProvider
import inapp.test.TestInAppEventHelper
import java.lang.ref.WeakReference
import position.InAppPosition
import pushhelper.PushHelper
import registry.InstanceRegistry

/**
 * What the in-app module knows of the screen: the activity on it and the nudges shown on each screen.
 * It follows the app's activities once registered; the app coming to the foreground opens the in-apps
 * of every SDK instance, and going to the background stops the push token retries and, for every
 * instance, reports the pending events, uploads the in-app delivery stats and sends the test in-app
 * data (ending an expired test session). Every activity started is a test in-app launch event, and
 * every activity resumed hands on the push that a tapped notification gave it, if any.
 */
object InAppActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * A screen may hold at most three nudge positions; hasMaxNudgesOnScreen compares against this
     * value.
     */
    private const val MAX_NUDGES_ON_SCREEN = 3

    @Volatile
    private var currentScreen: String? = null
    /**
     * Keyed by activity class name, the same value currentScreen holds. Each set holds distinct
     * positions, so adding the same position twice counts once.
     */
    private val nudgesOnScreen = HashMap<String, MutableSet<InAppPosition>>()

    /**
     * Held weakly so the tracker does not keep a finished activity alive.
     */
    @Volatile
    private var currentActivity: WeakReference<Activity>? = null
    private var application: Application? = null
    /**
     * Started minus stopped activities; it is reset to 0 when a new application is registered.
     */
    private var startedActivities = 0

    /** The name of the activity on screen, null when there is none. */
    fun getCurrentScreen(): String? = currentScreen

    /** Records the activity now on screen, null when it left. */
    fun updateCurrentScreen(screenName: String?) {
        currentScreen = screenName
    }

    /** True when the screen already shows the most nudges it may. */
    @Synchronized
    fun hasMaxNudgesOnScreen(screenName: String): Boolean = (nudgesOnScreen[screenName]?.size ?: 0) >= MAX_NUDGES_ON_SCREEN

    /** True when a nudge already holds the position on the screen. */
    @Synchronized
    fun isPositionOccupied(position: InAppPosition, screenName: String): Boolean =
        nudgesOnScreen[screenName]?.contains(position) == true

    /** Records a nudge shown at the position on the screen. */
    @Synchronized
    fun addNudgeOnScreen(screenName: String, position: InAppPosition) {
        nudgesOnScreen.getOrPut(screenName) { HashSet() }.add(position)
    }

    /** Frees the position on the screen once its nudge is gone. */
    @Synchronized
    fun removeNudgeFromScreen(screenName: String, position: InAppPosition) {
        nudgesOnScreen[screenName]?.remove(position)
    }

    /** The activity on screen, null when there is none or another screen was recorded since. */
    fun currentActivity(): Activity? = currentActivity?.get()?.takeIf { it.javaClass.name == currentScreen }

    /** Follows the activities of the context's application, once per application. */
    @Synchronized
    fun register(context: Context) {
        // A context whose application context is not an Application is ignored.
        val app = context.applicationContext as? Application ?: return
        if (app === application) return
        // Moving to another application drops the old callbacks first, so events come from only
        // one application.
        application?.unregisterActivityLifecycleCallbacks(this)
        application = app
        startedActivities = 0
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: only the start that moves the count from 0 to 1 opens the in-apps, so
        // starting a second activity while one is visible does nothing here.
        if (startedActivities++ == 0) InstanceRegistry.getAllInstances().values.forEach {
            StorageProvider.getController(it).onAppOpen(activity.applicationContext)
        }
        TestInAppEventHelper.trackActivityLaunchEvent(activity.applicationContext)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        updateCurrentScreen(activity.javaClass.name)
        // The intent of each resumed activity is checked, so a notification tap is handed on
        // whichever activity it opened.
        PushHelper.onNotificationClick(activity.intent)
    }

    override fun onActivityPaused(activity: Activity) {
        // Only the activity recorded as current clears the activity and screen; a pause of any
        // other activity changes nothing.
        if (currentActivity?.get() !== activity) return
        currentActivity = null
        updateCurrentScreen(null)
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement: the work runs only when the count reaches 0. When B starts before A
        // stops, the count goes 1, 2, 1, and nothing runs.
        if (--startedActivities > 0) return
        val context = activity.applicationContext
        TokenRegistrationHandler.onAppBackground(context)
        InstanceRegistry.getAllInstances().values.forEach {
            // Each instance's work runs on its own task handler, not on the callback thread.
            // Ending an expired test session replaces the batched sync for that instance.
            it.taskHandler.execute {
                DataResetHandler.resetData(context, it, DataActionType.APP_BACKGROUND)
                StorageProvider.deliveryStatsLogger(it).uploadStats(context)
                if (!StorageProvider.getController(it).endExpiredTestSession(context)) {
                    StorageProvider.testInAppHelper(it).batchAndSyncData(context)
                }
            }
        }
    }

    @Synchronized
    override fun onActivityDestroyed(activity: Activity) {
        // Nudges of the destroyed screen are dropped; other activities of the same class share
        // this key.
        nudgesOnScreen.remove(activity.javaClass.name)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
