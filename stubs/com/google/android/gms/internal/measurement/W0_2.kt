// Stand-in for Play services' measurement client: keeps in memory the events, user properties and conditional user properties it is given.
package com.google.android.gms.internal.measurement

import android.content.Context
import android.os.Bundle
import measurement.MeasurementSdk

/**
 * The process-wide measurement client. While data collection is off it keeps nothing it is given.
 */
class W0_2 private constructor(options: Bundle) {
    /** An event as it was logged. */
    class LoggedEvent(val origin: String, val name: String, val params: Bundle)

    /** Whether data collection is on; starts from the options' "dataCollectionDefaultEnabled". */
    @Volatile
    var dataCollectionEnabled: Boolean = options.getBoolean("dataCollectionDefaultEnabled", true)
        private set

    /** The events logged, oldest first. */
    val events: MutableList<LoggedEvent> = java.util.Collections.synchronizedList(ArrayList())
    private val userProperties = LinkedHashMap<String, Any?>()
    private val conditionalUserProperties = LinkedHashMap<String, Bundle>()

    /** Returns the measurement SDK facade over this client. */
    fun A(): MeasurementSdk = MeasurementSdk(this)

    /** Switches data collection on or off. */
    fun setDataCollectionEnabled(enabled: Boolean) {
        dataCollectionEnabled = enabled
    }

    /** Keeps the event [name] with a copy of [params]. */
    fun logEvent(origin: String, name: String, params: Bundle) {
        if (dataCollectionEnabled) events.add(LoggedEvent(origin, name, Bundle(params)))
    }

    /** Keeps the user property [name], unless [MAX_USER_PROPERTIES] other names are kept. */
    @Synchronized
    fun setUserProperty(origin: String, name: String, value: Any?) {
        if (!dataCollectionEnabled) return
        if (name in userProperties || userProperties.size < MAX_USER_PROPERTIES) userProperties[name] = value
    }

    /** Returns the user properties by name; this client keeps them by name only, so nothing is filtered. */
    @Synchronized
    fun getUserProperties(origin: String?, name: String?, includeInternal: Boolean): Map<String, Any?> =
        HashMap(userProperties)

    /** Returns how many user properties an origin may set. */
    fun getMaxUserProperties(origin: String?): Int = MAX_USER_PROPERTIES

    /** Keeps the conditional user property in [property] under its "name". */
    @Synchronized
    fun setConditionalUserProperty(property: Bundle) {
        if (dataCollectionEnabled) conditionalUserProperties[property.getString("name").orEmpty()] = Bundle(property)
    }

    /** Drops the conditional user property [name]. */
    @Synchronized
    fun clearConditionalUserProperty(name: String?, clearEventName: String?, clearEventParams: Bundle?) {
        conditionalUserProperties.remove(name)
    }

    /** Returns the conditional user properties whose "origin" and "name" match (null matches all). */
    @Synchronized
    fun getConditionalUserProperties(origin: String?, name: String?): List<Bundle> =
        conditionalUserProperties.values.filter {
            (origin == null || origin == it.getString("origin")) && (name == null || name == it.getString("name"))
        }.map { Bundle(it) }

    companion object {
        private const val MAX_USER_PROPERTIES = 25
        private var client: W0_2? = null

        /** Returns the process-wide client, made on the first call with [options]. */
        @JvmStatic
        @Synchronized
        fun f(context: Context, s: String?, s2: String?, s3: String?, options: Bundle): W0_2 =
            client ?: W0_2(options).also { client = it }
    }
}
