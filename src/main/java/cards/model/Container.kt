package cards.model

import cards.model.action.Action
import cards.style.ContainerStyle

/**
 * A block of a card's template holding its widgets, with its style and actions.
 */
data class Container(
    val id: Long,
    val type: String,
    val style: ContainerStyle?,
    val widgets: List<Widget>,
    val actions: List<Action>
)
