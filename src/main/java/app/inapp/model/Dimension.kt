package app.inapp.model

/**
 * A size in pixels.
 */
data class Dimension(var width: Int, var height: Int)
