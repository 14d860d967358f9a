package cards.types

/**
 * The kinds of widgets in a card container.
 */
enum class WidgetType { BUTTON, IMAGE, TEXT }
