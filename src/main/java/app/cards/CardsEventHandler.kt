package app.cards

import events.CardEvent
import java.util.Collections

internal class CardsEventHandler {
    private val TAG = "MoECardsPlugin3.0.1_CardsEventHandler"

    // Events are held here until the handler is marked ready.
    private val pendingEvents = Collections.synchronizedList(mutableListOf<CardEvent>())
    private val lock = Object()

    private var isReady = false

    fun enqueueEvent(event: CardEvent) {
        // Before markReady, events are buffered; afterwards they are emitted at once. The lock
        // keeps an event from being buffered while a flush is running.
        synchronized(lock) {
            if (isReady) {
                emitEvent(event)
            } else {
                pendingEvents.add(event)
            }
        }
    }

    fun markReady() {
        isReady = true
        flushPendingEvents()
    }

    private fun emitEvent(event: CardEvent) {
        synchronized(lock) {
            // With no emitter set, the event is not delivered. A flush still clears buffered
            // events in that case.
            emitter?.emit(event)
        }
    }

    private fun flushPendingEvents() {
        synchronized(lock) {
            pendingEvents.forEach { emitEvent(it) }
            pendingEvents.clear()
        }
    }

    companion object {
        private var emitter: CardsEventEmitter? = null

        fun setEmitter(emitter: CardsEventEmitter) {
            applyEmitter(emitter)
        }

        fun applyEmitter(newEmitter: CardsEventEmitter?) {
            emitter = newEmitter
        }
    }
}
