package delegate

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * The app's activity delegate: starts [mainComponentName] with the new renderer on or off as given.
 */
class AppActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    private val fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName) {

    /** Whether the component is rendered with the new renderer, as the activity asked. */
    override fun isFabricEnabled(): Boolean = fabricEnabled
}
