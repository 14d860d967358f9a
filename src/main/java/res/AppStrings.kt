package res

import com.prinovan.consumer.R

/**
 * The app's string resource ids.
 */
object AppStrings {
    /** The SDK app id. */
    @JvmField
    val appId = R.string.appId
}
