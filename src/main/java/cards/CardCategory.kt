package cards

import cards.model.Card

/**
 * One category of cards: its name and its showable cards.
 */
data class CardCategory(val name: String, val cards: List<Card>)
