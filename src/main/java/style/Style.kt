package style

import app.inapp.enums.DisplaySize
import inappmodel.Margin
import inappmodel.Percentage

/**
 * How an in-app view is sized: width and height in percent of the enclosing size (height may be
 * WRAP_CONTENT), and its margin.
 */
open class Style(val height: Double, val width: Double, val margin: Margin)

/**
 * The style of an in-app container, with its optional maximum width and, for a resizeable nudge,
 * the size it first shows at.
 */
class ContainerStyle(
    height: Double,
    width: Double,
    margin: Margin,
    val maxWidth: Double?,
    val widthPercentage: Percentage?,
    val displaySize: DisplaySize? = null
) : Style(height, width, margin)
