/*
 * View resource ids, from the cardsui R class, that the cards screens pass to view lookups. The
 * constants are kept together here for the screens to share.
 */
package resources

import cardsui.R

/**
 * The views the cards screens look up.
 */
object ViewIds {
    val toolbar = R.id.toolbar
    val cardFragmentContainer = R.id.card_fragment_container
    val tabLayout = R.id.tab_layout
    val emptyStateView = R.id.empty_state_view
    val categoryContainer = R.id.category_container
}
