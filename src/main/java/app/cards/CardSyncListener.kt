/*
 * Turns the completion of a card sync into a CardSyncEvent tagged with the sync type given at
 * construction. It passes the event to CardsEventHelper, which routes it by app id to that
 * instance's handler.
 */
package app.cards

import account.AccountMeta
import callbacks.RefreshCallback
import cardsplugin.CardsSdk
import events.CardSyncEvent
import events.SyncType
import sync.SyncData

/**
 * Implementation of [RefreshCallback] to receive the card sync data
 * */
internal class CardSyncListener(
    private val appId: String,
    private val cardEventType: SyncType
) : RefreshCallback {
    private val TAG = "MoECardsPlugin3.0.1_CardSyncListener"

    override fun onSyncComplete(data: SyncData?) {
        CardsSdk.logger().log {
            "$TAG onSyncComplete(): Sync Complete Data, data:$data $cardEventType"
        }
        val accountMeta = AccountMeta(appId)
        val cardSyncEvent = CardSyncEvent(
            syncError = data,
            syncType = cardEventType,
            accountMeta = AccountMeta(appId),
        )
        // That handler holds the event until it is marked ready, so no emitter needs to be set
        // yet.
        CardsEventHelper.dispatchEvent(accountMeta, cardSyncEvent)
    }
}
