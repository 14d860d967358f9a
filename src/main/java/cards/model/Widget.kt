package cards.model

import cards.model.action.Action
import cards.style.WidgetStyle
import cards.types.WidgetType

/**
 * One element of a container: a text, an image or a button, with its content, style and actions.
 */
data class Widget(
    val id: Int,
    val type: WidgetType,
    val content: String,
    val style: WidgetStyle?,
    val actions: List<Action>
)
