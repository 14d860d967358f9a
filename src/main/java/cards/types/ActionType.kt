package cards.types

/**
 * The kinds of card actions.
 */
enum class ActionType { NAVIGATE }
