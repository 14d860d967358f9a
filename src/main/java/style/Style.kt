package style

import inappmodel.Margin
import inappmodel.Percentage

/**
 * How an in-app view is sized: width and height in percent of the enclosing size (height may be
 * WRAP_CONTENT), and its margin.
 */
open class Style(val height: Double, val width: Double, val margin: Margin)

/**
 * The style of an in-app container, with its optional maximum width.
 */
class ContainerStyle(
    height: Double,
    width: Double,
    margin: Margin,
    val maxWidth: Double?,
    val widthPercentage: Percentage?
) : Style(height, width, margin)
