package featurelisteners

import account.AccountMeta
import plugin.base.PluginHelper
import plugin.base.userDeletionToJson
import user.UserDeletionData

/**
 * Sends what happens to its account's user to JS.
 */
class FeatureAccountListener(private val accountMeta: AccountMeta) {
    /** Sends the result of the user's deletion to JS as userDeletionToJson's JSON. */
    fun onUserDeletion(isUserDeletionSuccess: Boolean) =
        PluginHelper.sendEvent(accountMeta.appId, "MoEUserDeletion", userDeletionToJson(UserDeletionData(accountMeta, isUserDeletionSuccess)))
}
