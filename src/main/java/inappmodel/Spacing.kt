package inappmodel

/**
 * Space around a view, in pixels.
 */
data class Insets(val left: Int, val right: Int, val top: Int, val bottom: Int)

/**
 * Space outside a view, in percent of the enclosing size.
 */
data class Margin(val left: Double, val right: Double, val top: Double, val bottom: Double)

/**
 * Space inside a view, in percent of its size.
 */
data class Padding(val left: Double, val right: Double, val top: Double, val bottom: Double)

/**
 * A style value that layout scales by the screen density.
 */
data class Percentage(val value: Double)
