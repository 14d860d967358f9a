/*
 * Serves the JS cards calls through onApp. It parses the payload, takes the app id from its
 * account meta and its "data" object, and runs the call's block against CardHelper for that app.
 * Promise calls resolve through result(), which wraps the answer as a string with the app's
 * account meta. Cards are turned into nested card, container, widget and action JSON by
 * cardsToJson. initialize sends card events to JS under SYNC_EVENT as cardEventToJson strings. Any
 * failure is caught in onApp and logged; promise calls are rejected with CARDS_ERROR, and the
 * other calls only log.
 */
package com.moengage.react.cards

import account.AccountMeta
import app.cards.CardSyncListener
import app.cards.CardsEventHandlerRegistry
import app.cards.CardsEventHelper
import cards.CardHelper
import cards.core.campaignStateToJson
import cards.internal.CardsFacade
import cards.model.Card
import cards.model.action.Action
import cards.model.action.NavigateAction
import cardsplugin.CardsSdk
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import entity.CardsMeta
import events.CardEvent
import events.CardSyncEvent
import events.SyncType
import org.json.JSONArray
import org.json.JSONObject
import plugin.base.accountMetaToJson
import plugin.base.mapToJson
import plugin.base.parseAccountMeta
import registry.InstanceRegistry

/**
 * The native module "MoEngageCardsBridge": JS's calls to the cards module, answered from CardHelper
 * as `{"accountMeta":{..},"data":{..}}`; card syncs reach JS as events once JS initialised the app.
 */
class MoEngageCardsBridge(reactContext: ReactApplicationContext) : NativeMoEngageCardsSpec(reactContext) {
    /**
     * Prefix of every log line written by onApp.
     */
    private val tag = "MoECardsPlugin3.0.1_MoEngageCardsBridge"
    /**
     * Read anew on each use from the module's React context.
     */
    private val context get() = reactApplicationContext

    /** How many JS listeners are subscribed to the module's events. */
    @Volatile
    var listenerCount = 0
        /**
         * Only addListener and removeListeners change the count.
         */
        private set

    override fun addListener(eventName: String) {
        // The event name is ignored; only the count moves.
        listenerCount++
    }

    override fun removeListeners(count: Double) {
        // toInt truncates the Double that JS sends, e.g. 1.0 removes 1.
        listenerCount -= count.toInt()
    }

    /** Sends the card events to JS from now on, and hands on those the payload's app held. */
    override fun initialize(payload: String) = onApp(payload) { appId, _ ->
        val emitter = context.getJSModule(RCTDeviceEventEmitter::class.java)
        // The emitter is set without an app id, while markReady below is per app. Every card event
        // is sent under the single name SYNC_EVENT.
        CardsEventHelper.setCardsEventEmitter { event -> emitter.emit(SYNC_EVENT, cardEventToJson(event).toString()) }
        // Comes after the emitter is set, so whatever the registry hands on has a route to JS.
        CardsEventHandlerRegistry.getInstance(appId).markReady()
    }

    /**
     * The listener is tagged PULL_TO_REFRESH, against INBOX_OPEN in onCardSectionLoaded, so the
     * two kinds of sync can be told apart.
     */
    override fun refreshCards(payload: String) = onApp(payload) { appId, _ ->
        CardHelper.refreshCards(context, appId, CardSyncListener(appId, SyncType.PULL_TO_REFRESH))
    }

    /** Tracks the delivery of the new cards and syncs, as the cards screen does when it opens. */
    override fun onCardSectionLoaded(payload: String) = onApp(payload) { appId, _ ->
        CardHelper.openInbox(context, appId, CardSyncListener(appId, SyncType.INBOX_OPEN))
    }

    /** Syncs the cards, as the cards screen does when it stops. */
    override fun onCardSectionUnLoaded(payload: String) = onApp(payload) { appId, _ -> CardHelper.syncCards(context, appId) }

    /** Syncs, then resolves with the cards; rejects when there are none to give. */
    override fun fetchCards(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        CardHelper.fetchCards(context, appId) { cards ->
            if (cards == null) promise.reject(ERROR, "No cards for $appId")
            else promise.resolve(result(appId, cardsInfo(cards.meta, cards.cards)))
        }
    }

    /**
     * Unlike fetchCards, this reads what is stored without syncing, and never rejects for lack of
     * cards.
     */
    override fun getCardsInfo(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        val cards = CardHelper.getCardsResponse(context, appId)
        // With no stored response, the answer is shouldShowAllTab false, empty categories and
        // empty cards.
        promise.resolve(result(appId, cardsInfo(cards?.meta, cards?.cards.orEmpty())))
    }

    override fun getCardsCategories(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        val categories = CardHelper.getCardsMeta(context, appId)?.categories.orEmpty()
        // With no meta, categories is an empty array rather than absent.
        promise.resolve(result(appId, JSONObject().put("categories", JSONArray(categories))))
    }

    override fun isAllCategoryEnabled(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        val enabled = CardHelper.getCardsMeta(context, appId)?.isAllCategoryEnabled ?: false
        // Reported as false when no meta is stored.
        promise.resolve(result(appId, JSONObject().put("isAllCategoryEnabled", enabled)))
    }

    override fun getCardsForCategory(payload: String, promise: Promise) = onApp(payload, promise) { appId, data ->
        val category = data.getString("category")
        // getString throws when data has no "category", so the promise is rejected through onApp.
        val cards = CardHelper.getCardsByCategory(context, category, appId)?.cards.orEmpty()
        // The asked category is echoed back beside its cards.
        promise.resolve(result(appId, JSONObject().put("category", category).put("cards", cardsToJson(cards))))
    }

    override fun getNewCardsCount(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        val count = CardHelper.getCardsSummary(context, appId)?.newCardsCount ?: 0
        // With no summary, the count is 0.
        promise.resolve(result(appId, JSONObject().put("newCardsCount", count)))
    }

    override fun getUnClickedCardsCount(payload: String, promise: Promise) = onApp(payload, promise) { appId, _ ->
        val count = CardHelper.getCardsSummary(context, appId)?.unClickedCardsCount ?: 0
        // With no summary, the count is 0.
        promise.resolve(result(appId, JSONObject().put("unClickedCardsCount", count)))
    }

    /**
     * Position 0 is always passed. An id that matches no showable card does nothing and raises no
     * error.
     */
    override fun cardShown(payload: String) = onCard(payload) { appId, card -> CardHelper.showCardForApp(context, card, 0, appId) }

    override fun cardClicked(payload: String) = onCard(payload) { appId, card ->
        card.campaign.state.isClicked = true
        CardHelper.updateCards(context, listOf(card), appId)
    }

    /**
     * Bypasses CardHelper and goes to the SDK instance's card controller; with no instance for the
     * app, nothing happens and nothing is logged.
     */
    override fun cardDelivered(payload: String) = onApp(payload) { appId, _ ->
        InstanceRegistry.getInstance(appId)?.let { CardsFacade.getController(it).trackCardDelivered(context) }
    }

    override fun deleteCards(payload: String) = onApp(payload) { appId, data ->
        val ids = data.getJSONArray("cards").let { cards -> List(cards.length()) { cards.getJSONObject(it).getString("id") } }
        // Only ids found among the app's current cards are deleted; unknown ids are skipped, and a
        // repeated id deletes its card once.
        CardHelper.getCards(context, appId).filter { it.id in ids }.forEach { CardHelper.deleteCardForApp(context, it, appId) }
    }

    /** Runs [block] with the payload's app id and data; a failure is logged and rejects [promise]. */
    private fun onApp(payload: String, promise: Promise? = null, block: (String, JSONObject) -> Unit) {
        try {
            // Every payload is logged before parsing, so malformed input is logged too.
            CardsSdk.logger().log { "$tag $payload" }
            // Throws JSONException on text that is not a JSON object, which lands in the catch
            // below.
            val json = JSONObject(payload)
            // A payload without "data" gets an empty object, so calls that need no data work
            // without it, and calls that read a field fail on it.
            block(parseAccountMeta(json).appId, json.optJSONObject("data") ?: JSONObject())
        } catch (t: Throwable) {
            // Logged at level 1 with the throwable attached.
            CardsSdk.logger().log(1, t) { "$tag $payload" }
            // Fire-and-forget calls pass no promise, so for them the failure is only logged.
            promise?.reject(ERROR, t)
        }
    }

    /** Runs [block] with the card that the payload's data names, if the app shows it. */
    private fun onCard(payload: String, block: (String, Card) -> Unit) = onApp(payload) { appId, data ->
        val id = data.getJSONObject("card").getString("id")
        // The card is looked up by id among the app's current cards; when none matches, block is
        // not run and no error is raised.
        CardHelper.getCards(context, appId).find { it.id == id }?.let { block(appId, it) }
    }

    /**
     * The account meta is rebuilt from the app id alone, and the whole answer is returned as a
     * string for the promise.
     */
    private fun result(appId: String, data: JSONObject) =
        JSONObject().put("accountMeta", accountMetaToJson(AccountMeta(appId))).put("data", data).toString()

    /**
     * With no meta and no cards, this gives {"shouldShowAllTab":false,"categories":[],"cards":[]}.
     */
    private fun cardsInfo(meta: CardsMeta?, cards: List<Card>) = JSONObject()
        .put("shouldShowAllTab", meta?.isAllCategoryEnabled ?: false)
        .put("categories", JSONArray(meta?.categories.orEmpty()))
        .put("cards", cardsToJson(cards))

    private fun cardsToJson(cards: List<Card>) = JSONArray(cards.map { card ->
        val template = card.campaign.template
        // Containers and their widgets keep the template's order.
        val containers = template.containers.map { container ->
            val widgets = container.widgets.map { widget ->
                JSONObject().put("id", widget.id).put("type", widget.type.name.lowercase()).put("content", widget.content)
                    .put("actions", actionsToJson(widget.actions))
            }
            // The container type is put as is, not lowercased like the widget and template types.
            JSONObject().put("id", container.id).put("type", container.type).put("widgets", JSONArray(widgets))
                .put("actions", actionsToJson(container.actions))
        }
        JSONObject().put("id", card.id).put("category", card.category).put("isNewCard", card.campaign.isNewCard)
            .put("campaignState", campaignStateToJson(card.campaign.state))
            .put("template", JSONObject().put("type", template.type.name.lowercase()).put("kvPairs", mapToJson(template.kvPairs))
                .put("containers", JSONArray(containers)))
    })

    /**
     * Only NavigateAction entries are written; actions of any other kind are left out of the JSON.
     */
    private fun actionsToJson(actions: List<Action>) = JSONArray(actions.filterIsInstance<NavigateAction>().map {
        JSONObject().put("type", it.navigationType.name.lowercase()).put("value", it.value).put("kvPairs", mapToJson(it.kvPairs))
    })

    private fun cardEventToJson(event: CardEvent) = JSONObject().put("accountMeta", accountMetaToJson(event.accountMeta))
        .put("data", JSONObject().apply {
            // Only a CardSyncEvent fills data, with syncType and hasUpdates read from syncError,
            // which is false when syncError is null; other events get an empty data object.
            if (event is CardSyncEvent) put("syncType", event.syncType.name).put("hasUpdates", event.syncError?.hasUpdates ?: false)
        })

    companion object {
        /** The name of the card sync events sent to JS. */
        const val SYNC_EVENT = "MoECardsSyncCompleted"
        // The one error code used for every rejection in this module.
        private const val ERROR = "CARDS_ERROR"
    }
}
