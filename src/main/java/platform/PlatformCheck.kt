package platform

import android.os.Build

/**
 * Whether this device can register for push.
 */
object PlatformCheck {

    /** True on the Android versions the app supports (API 21 and up). */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
