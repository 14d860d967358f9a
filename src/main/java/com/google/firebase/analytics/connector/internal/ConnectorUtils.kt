/*
 * Validation helpers and Bundle conversion for the analytics connector. Origins, event names and
 * user property names are valid when they are neither null nor blank, and params are never
 * inspected. toBundle and fromBundle map a conditional user property's origin, name and value to
 * and from the same three string keys, so a round trip keeps all three.
 */
package com.google.firebase.analytics.connector.internal

import analytics.connector.EventListener
import android.os.Bundle

/**
 * The connector's validators, and the conversion of conditional user properties to and from Bundles.
 */
object ConnectorUtils {
    /**
     * These keys are shared by toBundle and fromBundle; changing one of them breaks the reading of
     * bundles written with the other.
     */
    private const val ORIGIN = "origin"
    private const val NAME = "name"
    private const val VALUE = "value"

    /** Whether [origin] may use the connector: it must not be blank. */
    @JvmStatic
    fun isValidOrigin(origin: String?): Boolean = !origin.isNullOrBlank()

    /** Whether the event [name] may be logged with [params]: the name must not be blank. */
    @JvmStatic
    fun isValidEvent(name: String?, params: Bundle?): Boolean = !name.isNullOrBlank()

    /** Whether [origin] may log the event [name]: every valid origin may log every valid event. */
    @JvmStatic
    fun isEventAllowedForOrigin(origin: String?, name: String?, params: Bundle?): Boolean =
        isValidOrigin(origin) && isValidEvent(name, params)

    /** Prepares [params] of [origin]'s event [name] for logging; they are logged as given. */
    @JvmStatic
    fun prepareEventParams(origin: String?, name: String?, params: Bundle?) {
    }

    /** Whether [origin] may set the user property [name]: the name must not be blank. */
    @JvmStatic
    fun isValidUserProperty(origin: String?, name: String?): Boolean = !name.isNullOrBlank()

    /** Whether [property] may be set: it needs an origin and a name. */
    @JvmStatic
    fun isValidConditionalUserProperty(property: EventListener): Boolean =
        isValidOrigin(property.origin) && !property.name.isNullOrBlank()

    /** Returns [property] as a Bundle. */
    @JvmStatic
    fun toBundle(property: EventListener): Bundle = Bundle().apply {
        // Null values are stored as null, and getString then returns null for them.
        putString(ORIGIN, property.origin)
        putString(NAME, property.name)
        putString(VALUE, property.value)
    }

    /** Returns the conditional user property held in [bundle]. */
    @JvmStatic
    fun fromBundle(bundle: Bundle): EventListener =
        EventListener(bundle.getString(ORIGIN), bundle.getString(NAME), bundle.getString(VALUE))
}
