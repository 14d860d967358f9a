package cards.style

/**
 * An image's background colour.
 */
data class ImageStyle(val bgColor: String) : WidgetStyle
