package config

import com.moengage.inapp.internal.InAppActivityTracker

/**
 * The SDK's built-in defaults.
 */
object DefaultFlags {
    /** Requests are not signed unless a caller asks. */
    fun shouldAuthenticateRequest(): Boolean = false

    /** True when no activity of the app is on screen. */
    fun isUserNotOnApp(): Boolean = InAppActivityTracker.getCurrentScreen() == null
}
