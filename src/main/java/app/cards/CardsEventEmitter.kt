package app.cards

import events.CardEvent

/**
 * Sends the cards plugin's events to JS.
 */
fun interface CardsEventEmitter {
    /** Sends [event] to JS. */
    fun emit(event: CardEvent)
}
