package cards.style

/**
 * A text's background colour and font size (-1 when unset).
 */
data class TextStyle(val bgColor: String, val fontSize: Int) : WidgetStyle
