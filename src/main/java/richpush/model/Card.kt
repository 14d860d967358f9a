package richpush.model

/**
 * A card of a rich push template: its widgets in order.
 */
class Card(val widgets: List<Widget>)

/**
 * A widget of a card: its type code (0 for a media widget) and its name.
 */
class Widget(val type: Int, val name: String?)
