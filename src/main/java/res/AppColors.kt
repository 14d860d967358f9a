package res

import com.prinovan.consumer.R

/**
 * The app's colour resource ids.
 */
object AppColors {
    /** The notification accent colour. */
    @JvmField
    val notificationColor = R.color.notification_color
}
