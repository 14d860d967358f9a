package cards.style

/**
 * The style of a widget; each widget type has its own.
 */
interface WidgetStyle
