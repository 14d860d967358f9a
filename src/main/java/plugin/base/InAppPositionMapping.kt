package plugin.base

import position.InAppPosition

/**
 * The nudge positions as JS names them.
 */
object InAppPositionMapping {
    private val positions = mapOf(
        "top" to InAppPosition.TOP,
        "bottom" to InAppPosition.BOTTOM,
        "bottomLeft" to InAppPosition.BOTTOM_LEFT,
        "bottomRight" to InAppPosition.BOTTOM_RIGHT
    )

    /** JS's position names and the in-app positions they stand for. */
    fun getPositionMap(): Map<String, InAppPosition> = positions
}
