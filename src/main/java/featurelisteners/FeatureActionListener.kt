package featurelisteners

import account.AccountMeta
import navigation.NavigationAction
import plugin.base.PluginHelper
import plugin.base.navigationActionToJson

/**
 * Sends the navigations that an app's clicks ask for to JS.
 */
class FeatureActionListener {
    /** Sends [action] to JS as navigationActionToJson's JSON. */
    fun onNavigation(accountMeta: AccountMeta, action: NavigationAction) =
        PluginHelper.sendEvent(accountMeta.appId, "MoEInAppNavigation", navigationActionToJson(action))
}
