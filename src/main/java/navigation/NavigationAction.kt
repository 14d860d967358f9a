package navigation

import android.os.Bundle

/**
 * A navigation that a click asks for: its type, its target and the key-value pairs handed on.
 */
class NavigationAction(val navigationType: String, val navigationValue: String, val keyValuePair: Bundle?)
