package cards.model.action

import cards.types.ActionType
import cards.types.NavigationType

/**
 * Opens [value] (a deep link or a screen, as [navigationType] says) with [kvPairs] as extras.
 */
data class NavigateAction(
    override val actionType: ActionType,
    val value: String,
    val navigationType: NavigationType,
    val kvPairs: Map<String, Any?>
) : Action
