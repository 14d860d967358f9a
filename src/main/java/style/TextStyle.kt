/*
 * Reads font size, padding and opacity from a React Native map into a style object that only
 * createFromMap can build and whose values are read-only from outside.
 */
package style

import com.facebook.react.bridge.ReadableMap
import reactutils.ReactMapReader

/**
 * Style values read from a [ReadableMap].
 */
class TextStyle private constructor() {
    var fontSize: Int = -1
        private set
    var paddingBottom: Int = 0
        private set
    var paddingTop: Int = 0
        private set
    var paddingLeft: Int = 0
        private set
    var paddingRight: Int = 0
        private set
    var opacity: Float = 1.0f
        private set

    companion object {
        /**
         * Missing keys fall back to the defaults passed to ReactMapReader, so an empty map yields
         * fontSize -1, every padding 0 and opacity 1.0.
         */
        fun createFromMap(style: ReadableMap): TextStyle {
            val ts = TextStyle()
            ts.fontSize = ReactMapReader.getInt(style, "fontSize", -1)
            ts.paddingBottom = ReactMapReader.getInt(style, "paddingBottom", 0)
            ts.paddingTop = ReactMapReader.getInt(style, "paddingTop", 0)
            ts.paddingLeft = ReactMapReader.getInt(style, "paddingLeft", 0)
            ts.paddingRight = ReactMapReader.getInt(style, "paddingRight", 0)
            ts.opacity = ReactMapReader.getFloat(style, "opacity", 1.0f)
            return ts
        }
    }
}
