/*
 * Routes each published event by its Class to the handlers registered for that Class. Each handler
 * runs on the executor it subscribed with. The handler lists are safe to read while other threads
 * subscribe. publish reaches only handlers present at that moment, and an event whose type has no
 * subscribers is dropped.
 */
package events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Hands each published event to the handlers subscribed to its type, on their executors.
 */
class EventSubscriber {
    /**
     * The key is the exact Class an event is published with, so a handler for a supertype does not
     * receive subclass events.
     */
    private val handlers = ConcurrentHashMap<Class<*>, MutableList<Pair<Executor, EventHandler<*>>>>()

    /** Calls [handler] on [executor] for every event of [type] published from now on. */
    fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventHandler<T>) {
        // getOrPut makes the list on the first subscription for a type. Every later subscription
        // appends, so subscribing the same handler twice runs it twice.
        handlers.getOrPut(type) { CopyOnWriteArrayList() }.add(executor to handler)
    }

    /** Hands [event] to the handlers of its type. */
    fun <T> publish(event: Event<T>) {
        // Handlers run in subscription order, each on its own executor. The cast holds because
        // subscribe stored each handler under its own type's Class.
        handlers[event.type]?.forEach { (executor, handler) ->
            @Suppress("UNCHECKED_CAST")
            executor.execute { (handler as EventHandler<T>).handle(event) }
        }
    }
}

/**
 * A published event of [type] carrying [event].
 */
class Event<T>(val type: Class<T>, val event: T)

/**
 * Receives the events of one type.
 */
fun interface EventHandler<T> {
    /** Acts on [event]. */
    fun handle(event: Event<T>)
}
