package com.moengage.inapp.internal

import position.InAppPosition

/**
 * What the in-app module knows of the screen: the activity on it and the nudges shown on each screen.
 */
object d_2 {
    private const val MAX_NUDGES_ON_SCREEN = 3

    @Volatile
    private var currentScreen: String? = null
    private val nudgesOnScreen = HashMap<String, MutableSet<InAppPosition>>()

    /** The name of the activity on screen, null when there is none. */
    fun i(): String? = currentScreen

    /** Records the activity now on screen, null when it left. */
    fun updateCurrentScreen(screenName: String?) {
        currentScreen = screenName
    }

    /** True when the screen already shows the most nudges it may. */
    @Synchronized
    fun l(screenName: String): Boolean = (nudgesOnScreen[screenName]?.size ?: 0) >= MAX_NUDGES_ON_SCREEN

    /** True when a nudge already holds the position on the screen. */
    @Synchronized
    fun p(position: InAppPosition, screenName: String): Boolean =
        nudgesOnScreen[screenName]?.contains(position) == true

    /** Records a nudge shown at the position on the screen. */
    @Synchronized
    fun addNudgeOnScreen(screenName: String, position: InAppPosition) {
        nudgesOnScreen.getOrPut(screenName) { HashSet() }.add(position)
    }
}
