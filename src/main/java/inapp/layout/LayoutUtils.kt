/*
 * Turns percentage-based in-app styles into pixel sizes. Margins, padding, width and height are
 * given as percents of a reference dimension and converted by percentOf, with horizontal values
 * scaled by width and vertical values by height. computeContainerSize removes the primary
 * container's margins and a vertical offset from the device size. computeExpandedSize grows a
 * dimension by twice a container's maximum width in pixels.
 */
package inapp.layout

import android.view.ViewGroup
import app.inapp.model.Dimension
import inappmodel.Container
import inappmodel.Insets
import inappmodel.Margin
import inappmodel.Padding
import inappmodel.ViewCreationMeta
import style.ContainerStyle
import style.Style

fun computeContainerSize(
    viewCreationMeta: ViewCreationMeta,
    primaryContainerStyle: Style
): Dimension {
    val containerMarginInsets = computeMarginInsets(viewCreationMeta.deviceDimensions, primaryContainerStyle.margin)
    // Example: on a 1080x1920 device with 5% left and right margins, each side is 54, giving a
    // width of 972. With zero top and bottom margins and a verticalOffset of 100, the height is
    // 1820.
    return Dimension(
        viewCreationMeta.deviceDimensions.width - containerMarginInsets.left - containerMarginInsets.right,
        viewCreationMeta.deviceDimensions.height - containerMarginInsets.top - containerMarginInsets.bottom -
                viewCreationMeta.verticalOffset
    )
}

fun computeExpandedSize(
    container: Container,
    containerToExclude: Dimension,
    deviceDensity: Float
): Dimension {
    val containerStyle: ContainerStyle = container.style as ContainerStyle
    var maxContainerWidthPx = 0

    // If maxWidth or widthPercentage is null, the added amount stays 0 and the result equals
    // containerToExclude.
    if (containerStyle.maxWidth != null && containerStyle.widthPercentage != null) {
        maxContainerWidthPx = (containerStyle.maxWidth * deviceDensity).toInt()
    }

    // Both width and height are derived from the maximum width, e.g. 100 at density 2.0 gives
    // 200, so 400 is added to each side.
    val expandedContainerSize = Dimension(2 * maxContainerWidthPx, 2 * maxContainerWidthPx)
    expandedContainerSize.width += containerToExclude.width
    expandedContainerSize.height += containerToExclude.height

    return expandedContainerSize
}

fun computeStyleSize(
    viewDimension: Dimension,
    style: Style
): Dimension {
    return Dimension(
        percentOf(style.width, viewDimension.width),
        if (style.height == ViewGroup.LayoutParams.WRAP_CONTENT.toDouble()) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            percentOf(style.height, viewDimension.height)
        }
    )
}

fun computeMarginInsets(
    viewDimension: Dimension,
    margin: Margin
): Insets {
    // A zero margin skips the multiplication. Example: a left margin of 5 on width 1080 gives 54.
    return Insets(
        if (margin.left == 0.0) 0 else percentOf(margin.left, viewDimension.width),
        if (margin.right == 0.0) 0 else percentOf(margin.right, viewDimension.width),
        if (margin.top == 0.0) 0 else percentOf(margin.top, viewDimension.height),
        if (margin.bottom == 0.0) 0 else percentOf(margin.bottom, viewDimension.height)
    )
}

fun computePaddingInsets(
    padding: Padding,
    viewDimension: Dimension
): Insets {
    return Insets(
        if (padding.left == 0.0) 0 else percentOf(padding.left, viewDimension.width),
        if (padding.right == 0.0) 0 else percentOf(padding.right, viewDimension.width),
        if (padding.top == 0.0) 0 else percentOf(padding.top, viewDimension.height),
        if (padding.bottom == 0.0) 0 else percentOf(padding.bottom, viewDimension.height)
    )
}

/**
 * toInt() truncates toward zero, so 33.3% of 100 gives 33, not 34.
 */
fun percentOf(percent: Double, total: Int): Int {
    // The product is computed in double precision so the intermediate value cannot overflow an Int.
    return (percent * total / 100).toInt()
}
