package position

/**
 * Where on the screen a nudge is placed.
 */
enum class InAppPosition {
    TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT
}
