/*
 * The common type of card and widget tap actions, told apart by actionType.
 */
package cards.model.action

import cards.types.ActionType

/**
 * Something a card or widget does when tapped; its type says which.
 */
interface Action {
    val actionType: ActionType
}
