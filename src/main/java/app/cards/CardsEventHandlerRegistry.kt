/*
 * Keeps one CardsEventHandler per instance id, so each app id has its own queue and ready state.
 */
package app.cards

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry for maintaining instance isolated components of [CardsEventHandler]
 * */
internal object CardsEventHandlerRegistry {
    private val handlers = ConcurrentHashMap<String, CardsEventHandler>()

    fun getInstance(instanceId: String): CardsEventHandler {
        // On a miss, the map is read again under the class lock, so two callers never create
        // separate handlers for one id.
        return handlers[instanceId] ?: synchronized(CardsEventHandlerRegistry::class.java) {
            (handlers[instanceId] ?: CardsEventHandler()).also { handlers[instanceId] = it }
        }
    }
}
