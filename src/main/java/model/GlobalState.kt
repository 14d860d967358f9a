package model

/**
 * The app-wide in-app state, in epoch seconds: when an in-app was last shown, the delay to keep
 * after it, and the device's time now.
 */
data class GlobalState(val lastShowTime: Long, val globalDelay: Long, val currentDeviceTime: Long)
