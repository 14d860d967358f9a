package measurement

import android.os.Bundle
import com.google.android.gms.internal.measurement.W0_2

/**
 * The measurement SDK's facade: hands each call to the measurement [client].
 */
class MeasurementSdk(private val client: W0_2) {
    /** Switches data collection on or off. */
    fun setDataCollectionEnabled(enabled: Boolean) = client.setDataCollectionEnabled(enabled)

    /** Returns the user properties by name. */
    fun getUserProperties(origin: String?, name: String?, includeInternal: Boolean): Map<String, Any?> =
        client.getUserProperties(origin, name, includeInternal)

    /** Sets the conditional user property held in [property]. */
    fun setConditionalUserProperty(property: Bundle) = client.setConditionalUserProperty(property)

    /** Clears the conditional user property [name]. */
    fun clearConditionalUserProperty(name: String?, clearEventName: String?, clearEventParams: Bundle?) =
        client.clearConditionalUserProperty(name, clearEventName, clearEventParams)

    /** Logs the event [name] with [params] for [origin]. */
    fun logEvent(origin: String, name: String, params: Bundle) = client.logEvent(origin, name, params)

    /** Returns how many user properties [origin] may set. */
    fun getMaxUserProperties(origin: String?): Int = client.getMaxUserProperties(origin)

    /** Returns the conditional user properties of [origin] named [name] (null for all). */
    fun getConditionalUserProperties(origin: String?, name: String?): List<Bundle> =
        client.getConditionalUserProperties(origin, name)

    /** Sets the user property [name] to [value] for [origin]. */
    fun setUserProperty(origin: String, name: String, value: Any?) = client.setUserProperty(origin, name, value)
}
