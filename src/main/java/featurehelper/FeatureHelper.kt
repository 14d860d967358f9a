/*
 * Registers one event listener, one action listener and one account listener for each app id, in a
 * process-wide object. Callers look the listeners up by app id when they need to pass something
 * on. Setting a listener again for the same app id replaces the previous one. A lookup before any
 * set returns null.
 */
package featurehelper

import featurelisteners.FeatureAccountListener
import featurelisteners.FeatureActionListener
import featurelisteners.FeatureEventListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Each app's feature listeners: for its events, its actions and its account.
 */
object FeatureHelper {
    /**
     * Keyed by app id. The concurrent maps let listeners be set and read from different threads
     * without locking.
     */
    private val eventListeners = ConcurrentHashMap<String, FeatureEventListener>()
    private val actionListeners = ConcurrentHashMap<String, FeatureActionListener>()
    private val accountListeners = ConcurrentHashMap<String, FeatureAccountListener>()

    /** This helper. */
    fun getInstance() = this

    /** Sets the listener for the events of the app [appId]. */
    fun setEventListener(appId: String, listener: FeatureEventListener) {
        // Replaces any earlier event listener for the same app id.
        eventListeners[appId] = listener
    }

    /** Sets the listener for the actions of the app [appId]. */
    fun setActionListener(appId: String, listener: FeatureActionListener) {
        // Replaces any earlier action listener for the same app id.
        actionListeners[appId] = listener
    }

    /** Sets the listener for the account of the app [appId]. */
    fun setAccountListener(appId: String, listener: FeatureAccountListener) {
        // Replaces any earlier account listener for the same app id.
        accountListeners[appId] = listener
    }

    /** The event listener of the app [appId], if set. */
    fun getEventListener(appId: String) = eventListeners[appId]

    /** The action listener of the app [appId], if set. */
    fun getActionListener(appId: String) = actionListeners[appId]

    /** The account listener of the app [appId], if set. */
    fun getAccountListener(appId: String) = accountListeners[appId]
}
