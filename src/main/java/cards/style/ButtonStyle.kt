package cards.style

/**
 * A button's background colour and font size (-1 when unset).
 */
data class ButtonStyle(val bgColor: String, val fontSize: Int) : WidgetStyle
