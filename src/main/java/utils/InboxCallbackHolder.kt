/*
 * Holds a single volatile callback slot that starts with a no-op, so getCallback never returns
 * null and the last setCallback wins.
 */
package utils

import callbacks.RefreshCallback

/**
 * Holds the callback that hears the sync a cards screen starts when it opens.
 */
object InboxCallbackHolder {
    @Volatile
    private var callback = RefreshCallback { }

    /** The app's callback, or one that does nothing. */
    fun getCallback(): RefreshCallback = callback

    /** Sets the app's callback. */
    fun setCallback(callback: RefreshCallback) {
        this.callback = callback
    }
}
