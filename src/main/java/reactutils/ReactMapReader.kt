package reactutils

import com.facebook.react.bridge.ReadableMap

/**
 * Reads numbers of a [ReadableMap], with a default for an absent or null key.
 */
object ReactMapReader {
    /** The number under [key] as an Int, else [default]. */
    fun getInt(map: ReadableMap, key: String, default: Int) =
        if (map.hasKey(key) && !map.isNull(key)) map.getInt(key) else default

    /** The number under [key] as a Float, else [default]. */
    fun getFloat(map: ReadableMap, key: String, default: Float) =
        if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toFloat() else default
}
