/*
 * Holds one no-argument callback per instance id, called when a sync brings cards the open screen
 * hasn't loaded.
 */
package cards

import java.util.concurrent.ConcurrentHashMap

/**
 * Tells the open cards screen of an instance that a sync brought cards it has not loaded.
 */
object CardUpdateHelper {
    /**
     * A concurrent map, so registering, unregistering and notifying can happen on different
     * threads.
     */
    private val listeners = ConcurrentHashMap<String, () -> Unit>()

    /** Sets the listener of [instanceId], in place of any earlier one. */
    fun registerUpdateListener(instanceId: String, listener: () -> Unit) {
        listeners[instanceId] = listener
    }

    /** Removes the listener of [instanceId]. */
    fun unregisterUpdateListener(instanceId: String) {
        listeners.remove(instanceId)
    }

    /** Tells the listener of [instanceId], if there is one, that updates are available. */
    fun notifyUpdate(instanceId: String) {
        // Runs the listener on the caller's thread; an unregistered id does nothing.
        listeners[instanceId]?.invoke()
    }
}
