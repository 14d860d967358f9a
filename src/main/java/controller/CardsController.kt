/*
 * Keeps no state of its own. Each call resolves the instance's parts through CardsFacade: the
 * store for reads and deletes, the controller for tracking and card state, and the cards instance
 * for syncs. getCards is the base that the category and summary calls filter. openInbox queues the
 * delivery tracking on the instance's task handler and starts the sync in the same call.
 */
package controller

import android.content.Context
import callbacks.RefreshCallback
import cards.CardCategory
import cards.CardUpdateHelper
import cards.core.CardEvaluator
import cards.core.CardFilter
import cards.internal.CardsFacade
import cards.model.Card
import entity.CardsMeta
import entity.CardsPayload
import entity.CardsSummary
import org.json.JSONException
import sdk.SdkInstance
import utils.TimeUtils

/**
 * The cards calls for every SDK instance: each takes the instance and goes to that instance's
 * store, cache and card controller.
 */
internal class CardsController {

    /** The user's showable cards with the meta of the last sync; a stored meta that does not parse throws. */
    @Throws(JSONException::class)
    fun fetchCardsSync(context: Context, sdkInstance: SdkInstance): CardsPayload =
        CardsPayload(getCardsMeta(context, sdkInstance), getCards(context, sdkInstance))

    /** Counts one impression of the card, once until the cards are cleared. */
    fun showCard(context: Context, sdkInstance: SdkInstance, card: Card, position: Int) {
        CardsFacade.getController(sdkInstance).onCardShown(context, card)
    }

    /** Drops the unsent changes and the ids of the cards shown, counted and clicked. */
    fun clearCards(context: Context, sdkInstance: SdkInstance) {
        CardsFacade.getController(sdkInstance).clearData(context)
    }

    /** Deletes the card here; the next sync deletes it on the server. */
    fun deleteCard(context: Context, sdkInstance: SdkInstance, card: Card) {
        // Only the store is changed; the controller is not told.
        CardsFacade.getStore(context, sdkInstance).deleteCard(card.id)
    }

    /** Stores the state of each card, to be sent with the next sync. */
    fun updateCards(context: Context, sdkInstance: SdkInstance, cards: List<Card>) {
        val controller = CardsFacade.getController(sdkInstance)
        // States are stored one card at a time in list order; an empty list does nothing.
        cards.forEach { controller.updateCardState(context, it) }
    }

    /** The stored cards, less the deleted ones and those that cannot show now. */
    fun getCards(context: Context, sdkInstance: SdkInstance): List<Card> {
        // Two passes: CardFilter screens all stored cards, then CardEvaluator keeps those showable
        // at the current time.
        val cards = CardFilter(sdkInstance.logger).filter(CardsFacade.getStore(context, sdkInstance).getCards())
        // The time is read once, so every card is judged against the same instant; each survivor
        // is wrapped into a Card from its id, its category and the item itself.
        return CardEvaluator(sdkInstance.logger).filterShowableCards(cards, TimeUtils.currentMillis())
            .map { Card(it.id, it.category, it) }
    }

    /** The showable cards of one category. */
    fun getCardsByCategory(context: Context, sdkInstance: SdkInstance, category: String): CardCategory? =
        CardCategory(category, getCards(context, sdkInstance).filter { it.category == category })

    /** How many showable cards are new and how many are not clicked. */
    fun getCardsSummary(context: Context, sdkInstance: SdkInstance): CardsSummary? {
        val cards = getCards(context, sdkInstance)
        // Never null here: 3 showable cards with 2 new and 1 clicked give CardsSummary(2, 2).
        return CardsSummary(cards.count { it.campaign.isNewCard }, cards.count { !it.campaign.state.isClicked })
    }

    /** The categories and "All" flag of the last sync. */
    fun getCardsMeta(context: Context, sdkInstance: SdkInstance): CardsMeta? =
        CardsFacade.getStore(context, sdkInstance).getMeta()

    /**
     * Tracks the delivery of the new showable cards, then syncs; [listener] hears the sync, and an
     * open cards screen hears when it brought updates.
     */
    fun openInbox(context: Context, sdkInstance: SdkInstance, listener: RefreshCallback) {
        val cards = CardsFacade.getInstance(sdkInstance)
        // Delivery tracking runs on the task handler, apart from the sync started next; this code
        // does not order the two.
        sdkInstance.taskHandler.execute { cards.controller.trackCardDelivered(context) }
        cards.sync(context) { data ->
            listener.onSyncComplete(data)
            // The listener always hears the sync, even with null data; the update notice goes out
            // only when data is non-null and hasUpdates is true.
            if (data?.hasUpdates == true) CardUpdateHelper.notifyUpdate(sdkInstance.instanceMeta.instanceId)
        }
    }

    /** Pushes the local changes, then pulls the user's cards. */
    fun syncCards(context: Context, sdkInstance: SdkInstance) {
        // With a null listener, no one is told when the sync ends.
        CardsFacade.getInstance(sdkInstance).sync(context, null)
    }

    /** Syncs the cards; [listener] hears whether that changed any card. */
    fun refreshCards(context: Context, sdkInstance: SdkInstance, listener: RefreshCallback) {
        CardsFacade.getInstance(sdkInstance).sync(context, listener)
    }
}
