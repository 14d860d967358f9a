/*
 * Entry point for card events: dispatchEvent routes an event to the handler for the account's app
 * id. The emitter setter stores one emitter that every handler shares.
 */
package app.cards

import account.AccountMeta
import cardsplugin.CardsSdk
import events.CardEvent

/**
 * Helper for Cards Plugin Event APIs
 * */
internal object CardsEventHelper {
    private val TAG = "MoECardsPlugin3.0.1_CardsEventEmitterHelper"

    fun dispatchEvent(accountMeta: AccountMeta, event: CardEvent) {
        CardsEventHandlerRegistry.getInstance(accountMeta.appId).enqueueEvent(event)
    }

    fun setCardsEventEmitter(emitter: CardsEventEmitter) {
        try {
            CardsEventHandler.setEmitter(emitter)
        } catch (throwable: Throwable) {
            // A failure here is logged and not rethrown, so the caller setting the emitter goes on
            // without interruption.
            CardsSdk.logger().log(1, throwable) {
                "$TAG setCardsEventEmitter(): "
            }
        }
    }
}
