package pushlisteners

import account.AccountMeta
import model.PushPayload
import plugin.base.PluginHelper
import plugin.base.pushPayloadToJson

/**
 * Sends the clicked push messages of its account to JS.
 */
class PushMessageListener(private val accountMeta: AccountMeta) {
    /** Sends a clicked message's data to JS as pushPayloadToJson's JSON. */
    fun onNotificationClick(payload: Map<String, Any?>) =
        PluginHelper.sendEvent(accountMeta.appId, "MoEPushClicked", pushPayloadToJson(PushPayload(accountMeta, payload)))
}
