package pushlisteners

import events.PushToken
import events.TokenEvent
import plugin.base.PluginHelper
import plugin.base.tokenEventToJson
import push.PushService
import registry.InstanceRegistry

/**
 * Sends each push token it hears to JS as a token event of the default app.
 */
open class PushTokenListener : (String, PushService) -> Unit {
    override fun invoke(token: String, pushService: PushService) {
        val appId = InstanceRegistry.getDefaultInstance()?.instanceMeta?.appId ?: return
        PluginHelper.sendEvent(appId, TOKEN_EVENT, tokenEventToJson(TokenEvent(PushToken(token, pushService))))
    }

    companion object {
        /** The name of the token event sent to JS. */
        const val TOKEN_EVENT = "MoEPushTokenGenerated"
    }
}

/**
 * The token listener that the Push Kit module is given.
 */
class PushKitTokenListener : PushTokenListener()

/**
 * The token listener that the Firebase messaging module is given.
 */
class FirebaseTokenListener : PushTokenListener()
