package app.inapp.listeners

import app.inapp.enums.DisplaySize

/**
 * Hears a nudge's resize: when it starts (with the size being left) and when it ends (with the size reached).
 */
interface DisplaySizeListener {
    /** A resize starts away from [currentDisplaySize]. */
    fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize)

    /** A resize ended at [currentDisplaySize]. */
    fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize)
}
