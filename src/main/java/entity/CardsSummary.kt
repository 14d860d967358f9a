package entity

/**
 * Counts over the user's showable cards: those not yet delivered, and those not clicked.
 */
data class CardsSummary(val newCardsCount: Int, val unClickedCardsCount: Int)
