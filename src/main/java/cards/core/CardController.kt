/*
 * Drives the card lifecycle for one SDK instance: recording a shown card, reporting delivered
 * cards, syncing, and wiping data on logout or clear. Each method gets the persistent store and
 * the in-memory id cache from CardsFacade when it needs them, so the controller holds no card data
 * itself. onCardShown changes the card object in place, persists its state through updateCardState
 * and then sends an impression event. Most public methods catch every Throwable and only log it.
 */
package cards.core

import cards.internal.CardsFacade
import cards.internal.PayloadBuilder
import sdk.SdkInstance
import cards.model.Card
import android.content.Context
import sdk.analytics.Analytics
import sdk.properties.EventAttributes
import utils.TimeUtils

internal class CardController(private val sdkInstance: SdkInstance) {
    private val tag = "CardsCore_2.3.2_CardsBL"

    /**
     * Copies the card's attributes into a fresh attribute set, builds it and reports an impression
     * event under this instance's app id.
     */
    private fun sendImpression(context: Context, card: Card) {
        val eventAttr = EventAttributes()

        PayloadBuilder.addCardAttributes(card, eventAttr)
        eventAttr.build()

        Analytics.trackEvent(context, "MOE_CARD_IMPRESSION", eventAttr, sdkInstance.instanceMeta.appId)
    }

    /**
     * Marks a card as seen by updating its state.
     */
    private fun markFirstSeen(card: Card) {
        // firstSeen is in seconds, and a set delay makes the card expire that many seconds later:
        // firstSeen 1000 with delay 3600 gives expiresAt 4600, which canShowCard compares with the
        // current milliseconds divided by 1000. A delay of -1 leaves expiresAt unchanged.
        card.campaign.state.firstSeen = TimeUtils.currentSeconds()
        if (card.campaign.timing.delay != -1L)
            card.campaign.expiresAt = card.campaign.state.firstSeen + card.campaign.timing.delay
    }

    fun clearData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag clearData() : " }

            val cardsStore = CardsFacade.getStore(context, sdkInstance)

            // Unlike onLogout, this discards the store's pending changes without pushing or
            // pulling first.
            cardsStore.clearChanges()
            CardsFacade.getCache(sdkInstance).apply {
                clickedIds.clear()
                impressionIds.clear()
                shownIds.clear()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag clearData() : " }
        }
    }

    fun onCardShown(context: Context, card: Card) {
        sdkInstance.logger.log { "$tag onCardShown() : Card ${card}" }

        val instanceBasedFragment = CardsFacade.getCache(sdkInstance)

        // The shown-id set makes repeat calls for the same card id do nothing while the cache
        // lives, so counts are not raised twice and no second impression is sent.
        if (instanceBasedFragment.shownIds.contains(card.id))
            return

        //mark shown count
        card.campaign.state.localShowCount += 1
        card.campaign.state.totalShowCount += 1

        //seen
        if (card.campaign.state.firstSeen == -1L)
            markFirstSeen(card)

        instanceBasedFragment.apply {
            //mark card as displayed
            shownIds.add(card.id)

            //track impression
            impressionIds.add(card.id)
        }

        // Persisting comes after the counters and firstSeen change so the store gets the updated
        // state; a failure there is logged and the impression is still sent.
        updateCardState(context, card)

        sendImpression(context, card)
    }

    fun onLogout(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onLogout() : " }
            val cardsStore = CardsFacade.getStore(context, sdkInstance)

            // Push and pull run before clearChanges, so the store syncs before its local changes
            // are discarded; a throw in either skips clearing the store and the cache.
            cardsStore.pushChanges()
            cardsStore.pullChanges()
            cardsStore.clearChanges()

            CardsFacade.getCache(sdkInstance).apply {
                clickedIds.clear()
                impressionIds.clear()
                shownIds.clear()
            }
        } catch(e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag onLogout() : " }
        }
    }

    fun syncData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncData() : " }

            val cardsStore = CardsFacade.getStore(context, sdkInstance)
            cardsStore.pushChanges()
            cardsStore.pullChanges()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag syncData() : " }
        }
    }

    fun trackCardDelivered(context: Context) {
        try {
            sdkInstance.logger.log { "$tag trackCardDelivered() : " }

            val cardsStore = CardsFacade.getStore(context, sdkInstance)
            val cards = cardsStore.getCards()
            if (cards.isEmpty())
                return

            // A throw while handling any card ends the loop, so later cards are not reported in
            // this call.
            val filteredCards = CardFilter(sdkInstance.logger).filter(cards)
            val evaluator = CardEvaluator(sdkInstance.logger)
            val currentTime = TimeUtils.currentMillis()

            for (card in filteredCards) {
                // Only cards flagged new and still showable get a delivered event; currentTime is
                // in milliseconds and canShowCard turns it into seconds for the expiry check.
                if (card.isNewCard && evaluator.canShowCard(card, currentTime)) {
                    val eventAttr = EventAttributes()

                    PayloadBuilder.addCampaignAttributes(card.template, card.timing, eventAttr)
                    eventAttr.build()

                    Analytics.trackEvent(context, "MOE_CARD_DELIVERED", eventAttr, sdkInstance.instanceMeta.appId)
                    // Runs for each card only after its event has been tracked.
                    cardsStore.setDelivered(card.id, false)
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag trackCardDelivered() : " }
        }
    }

    fun updateCardState(context: Context, card: Card) {
        try {
            sdkInstance.logger.log { "$tag updateCardState() : $card" }
            CardsFacade.getStore(context, sdkInstance).updateCardState(card.id, card.campaign.state, card.campaign.template, card.campaign.id)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag updateCardState() : " }
        }
    }
}
