package sdkconfig

/**
 * How the app's push notifications look: icons as drawable ids, the accent colour as a colour id.
 */
class NotificationSettings(
    val smallIcon: Int,
    val largeIcon: Int,
    val notificationColor: Int,
    val isMultipleNotificationsEnabled: Boolean,
    val isBackStackBuilt: Boolean,
    val isLargeIconShown: Boolean
)
