package entity

import cards.model.Card

/**
 * The user's showable cards, with the meta of the last sync (null before the first).
 */
data class CardsPayload(val meta: CardsMeta?, val cards: List<Card>)
