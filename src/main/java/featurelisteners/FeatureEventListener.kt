package featurelisteners

import account.AccountMeta
import model.PermissionResult
import plugin.base.PluginHelper
import plugin.base.permissionResultToJson

/**
 * Sends the permission results of an app to JS.
 */
class FeatureEventListener {
    /** Sends [result] to JS as permissionResultToJson's JSON. */
    fun onPermissionResult(accountMeta: AccountMeta, result: PermissionResult) =
        PluginHelper.sendEvent(accountMeta.appId, "MoEPermissionResult", permissionResultToJson(result))
}
