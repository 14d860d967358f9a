/*
 * Drops cards the user deleted here whose deletion isn't sent yet, keeping the rest in their
 * order.
 */
package cards.core

import cards.entity.CardCampaign
import logging.Logger

/**
 * Takes out of the stored cards those the user deleted here, whose deletion is not yet sent.
 */
internal class CardFilter(private val logger: Logger) {
    private val tag = "CardsCore_2.3.2_CardFilter"

    /** The cards that are not deleted, in their order. */
    fun filter(cards: List<CardCampaign>): List<CardCampaign> = cards.filter { card ->
        if (card.isDeleted) logger.log(3) { "$tag filter() : Card deleted. Card-id: ${card.id}" }
        // A kept card is one not flagged deleted; each dropped card is logged with its id at level
        // 3.
        !card.isDeleted
    }
}
