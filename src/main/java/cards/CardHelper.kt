/*
 * Routes the cards API to a per-app SdkInstance: each public method looks up an instance in
 * InstanceRegistry, either the default one or the one for an appId, then hands it to a single
 * shared CardsController or to CardsFacade. When no instance is found, most methods return quietly
 * with nothing, an empty list, null or false. The three methods that take a listener still answer
 * it with a null result, so the caller is not left waiting. No state is kept here beyond the
 * controller, so methods can be called in any order.
 */
package cards

import threading.ThreadUtils
import controller.CardsController
import cards.internal.CardsFacade
import logging.Logger
import sdk.SdkInstance
import callbacks.CardsCallback
import callbacks.RefreshCallback
import cards.model.Card
import entity.CardsMeta
import entity.CardsPayload
import entity.CardsSummary
import android.content.Context
import registry.InstanceRegistry
import org.json.JSONException

internal object CardHelper {

    /** This helper itself, for callers that reach it as CardHelper.instance. */
    val instance: CardHelper get() = this

    /**
     * Enablement is read from the instance's status held by CardsFacade and is not cached here, so
     * each call reflects the current status.
     */
    private fun checkEnabled(context: Context, sdkInstance: SdkInstance) =
        CardsFacade.getStatus(context, sdkInstance).isEnabled()

    /**
     * Runs a synchronous fetch on the calling thread, so callers of getCardsResponse block until
     * it returns. A JSONException from parsing is passed up to them.
     */
    @Throws(JSONException::class)
    private fun fetchCardsFor(
        context: Context,
        sdkInstance: SdkInstance,
    ): CardsPayload {
        return cardsController.fetchCardsSync(context, sdkInstance)
    }

    /**
     * One controller serves every instance; each call passes in the SdkInstance it should act on.
     */
    private val cardsController = CardsController()

    fun showCard(context: Context, card: Card, position: Int) {
        // The default instance is used here, unlike showCardForApp, which resolves by appId; both
        // go to the same controller call.
        val sdkInstance = InstanceRegistry.getDefaultInstance() ?: return
        cardsController.showCard(context, sdkInstance, card, position)
    }

    fun showCardForApp(context: Context, card: Card, position: Int, appId: String) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        cardsController.showCard(context, sdkInstance, card, position)
    }

    fun clearCards(context: Context, appId: String) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        cardsController.clearCards(context, sdkInstance)
    }

    fun deleteCard(context: Context, card: Card) {
        val sdkInstance = InstanceRegistry.getDefaultInstance() ?: return
        cardsController.deleteCard(context, sdkInstance, card)
    }

    fun deleteCardForApp(context: Context, card: Card, appId: String) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        cardsController.deleteCard(context, sdkInstance, card)
    }

    fun updateCard(context: Context, card: Card) {
        val sdkInstance = InstanceRegistry.getDefaultInstance() ?: return
        // The single card is wrapped in a one-element list so that one batch update path serves
        // both updateCard and updateCards.
        cardsController.updateCards(context, sdkInstance, listOf(card))
    }

    fun updateCards(context: Context, cards: List<Card>, appId: String) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        cardsController.updateCards(context, sdkInstance, cards)
    }

    fun fetchCards(context: Context, appId: String, listener: CardsCallback) {
        val sdkInstance = InstanceRegistry.getInstance(appId)
        if (sdkInstance != null) {
            CardsFacade.getFetcher(sdkInstance).fetchCards(context, listener)
        } else {
            Logger.print(1) { "CardsCore_2.3.2_MoECardHelper fetchCards() : Instance not found" }
            ThreadUtils.mainHandler().post {
                listener.onResult(null)
            }
        }
    }

    fun getCards(context: Context, appId: String): List<Card> {
        // A missing instance gives an empty list rather than null, so callers can iterate without
        // a null check.
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return emptyList()
        return cardsController.getCards(context, sdkInstance)
    }

    fun getCardsByCategory(context: Context, category: String, appId: String): CardCategory? {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return null
        return cardsController.getCardsByCategory(context, sdkInstance, category)
    }

    @Throws(JSONException::class)
    fun getCardsResponse(context: Context, appId: String): CardsPayload? {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return null
        // Unlike the other getters, this returns null only when the instance is missing. Otherwise
        // it fetches synchronously and may throw.
        return fetchCardsFor(context, sdkInstance)
    }

    fun getCardsSummary(context: Context, appId: String): CardsSummary? {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return null
        return cardsController.getCardsSummary(context, sdkInstance)
    }

    fun getCardsMeta(context: Context, appId: String): CardsMeta? {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return null
        return cardsController.getCardsMeta(context, sdkInstance)
    }

    fun isEnabled(context: Context, appId: String): Boolean {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return false
        return checkEnabled(context, sdkInstance)
    }

    fun openInbox(context: Context, appId: String, listener: RefreshCallback) {
        val sdkInstance = InstanceRegistry.getInstance(appId)
        if (sdkInstance != null) {
            cardsController.openInbox(context, sdkInstance, listener)
        } else {
            Logger.print(1) { "CardsCore_2.3.2_MoECardHelper onInboxOpen() : Instance not found" }
            listener.onSyncComplete(null)
        }
    }

    fun syncCards(context: Context, appId: String) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        cardsController.syncCards(context, sdkInstance)
    }

    fun refreshCards(context: Context, appId: String, listener: RefreshCallback) {
        val sdkInstance = InstanceRegistry.getInstance(appId)
        if (sdkInstance != null) {
            cardsController.refreshCards(context, sdkInstance, listener)
        } else {
            Logger.print(1) { "CardsCore_2.3.2_MoECardHelper onRefresh() : Instance not found" }
            ThreadUtils.mainHandler().post {
                listener.onSyncComplete(null)
            }
        }
    }

    /**
     * A null refreshCallback is passed on to CardsFacade unchanged.
     */
    fun setCardsListener(appId: String, refreshCallback: RefreshCallback?) {
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        CardsFacade.getInstance(sdkInstance).setRefreshCallback(refreshCallback)
    }
}
