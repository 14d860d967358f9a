package com.google.firebase.analytics.connector.internal

import analytics.connector.EventListener
import android.os.Bundle

/**
 * The connector's validators, and the conversion of conditional user properties to and from Bundles.
 */
object c_2 {
    private const val ORIGIN = "origin"
    private const val NAME = "name"
    private const val VALUE = "value"

    /** Whether [origin] may use the connector: it must not be blank. */
    @JvmStatic
    fun j(origin: String?): Boolean = !origin.isNullOrBlank()

    /** Whether the event [name] may be logged with [params]: the name must not be blank. */
    @JvmStatic
    fun e(name: String?, params: Bundle?): Boolean = !name.isNullOrBlank()

    /** Whether [origin] may log the event [name]: every valid origin may log every valid event. */
    @JvmStatic
    fun h(origin: String?, name: String?, params: Bundle?): Boolean = j(origin) && e(name, params)

    /** Prepares [params] of [origin]'s event [name] for logging; they are logged as given. */
    @JvmStatic
    fun d(origin: String?, name: String?, params: Bundle?) {
    }

    /** Whether [origin] may set the user property [name]: the name must not be blank. */
    @JvmStatic
    fun f(origin: String?, name: String?): Boolean = !name.isNullOrBlank()

    /** Whether [property] may be set: it needs an origin and a name. */
    @JvmStatic
    fun g(property: EventListener): Boolean = j(property.origin) && !property.name.isNullOrBlank()

    /** Returns [property] as a Bundle. */
    @JvmStatic
    fun a(property: EventListener): Bundle = Bundle().apply {
        putString(ORIGIN, property.origin)
        putString(NAME, property.name)
        putString(VALUE, property.value)
    }

    /** Returns the conditional user property held in [bundle]. */
    @JvmStatic
    fun b(bundle: Bundle): EventListener =
        EventListener(bundle.getString(ORIGIN), bundle.getString(NAME), bundle.getString(VALUE))
}
