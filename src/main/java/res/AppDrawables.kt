package res

import com.prinovan.consumer.R

/**
 * The app's drawable resource ids.
 */
object AppDrawables {
    /** The notification icon. */
    @JvmField
    val notificationIcon = R.drawable.ic_notification
}
