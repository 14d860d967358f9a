// Stand-in for React Native's ReadableMap: a JS object handed to native code.
package com.facebook.react.bridge

/**
 * A JS object's keys and values; JS numbers are doubles.
 */
class ReadableMap(private val values: Map<String, Any?>) {
    /** Whether the object has [name]. */
    fun hasKey(name: String): Boolean = values.containsKey(name)

    /** Whether [name] is absent or null. */
    fun isNull(name: String): Boolean = values[name] == null

    /** The number under [name] as an Int. */
    fun getInt(name: String): Int = (values[name] as Number).toInt()

    /** The number under [name] as a Double. */
    fun getDouble(name: String): Double = (values[name] as Number).toDouble()
}
