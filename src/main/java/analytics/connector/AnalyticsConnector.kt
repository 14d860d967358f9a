package analytics.connector

import android.os.Bundle

/**
 * Logs events and user properties for an origin through the measurement SDK.
 */
interface AnalyticsConnector {
    /** Returns the user properties by name. */
    fun getUserProperties(includeInternal: Boolean): Map<*, *>

    /** Sets the conditional user property [property]. */
    fun registerEventListener(property: EventListener)

    /** Registers [listener] for [origin]; null when the origin has no client or already has one. */
    fun registerListener(origin: String, listener: Listener): ListenerRegistration?

    /** Clears the conditional user property [name], with the event that tells of it. */
    fun clearConditionalUserProperty(name: String, clearEventName: String?, clearEventParams: Bundle?)

    /** Logs the event [name] with [params] for [origin]. */
    fun logEvent(origin: String, name: String, params: Bundle?)

    /** Returns how many user properties [origin] may set. */
    fun getMaxUserProperties(origin: String): Int

    /** Returns the conditional user properties of [origin] named [name] (null for all). */
    fun getConditionalUserProperties(origin: String, name: String?): List<*>

    /** Sets the user property [name] to [value] for [origin]. */
    fun setUserProperty(origin: String, name: String, value: Any?)
}

/**
 * A conditional user property: [name] set to [value] by [origin].
 */
class EventListener(val origin: String?, val name: String?, val value: String?)

/**
 * Listens to the measurement SDK for an origin's client.
 */
interface Listener

/**
 * A listener's registration with the connector.
 */
interface ListenerRegistration
