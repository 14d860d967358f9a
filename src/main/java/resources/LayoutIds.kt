/*
 * Layout resource ids, from the cardsui R class, for the cards activity and the card fragment.
 */
package resources

import cardsui.R

/**
 * The layouts of the cards screens.
 */
object LayoutIds {
    val cardActivity = R.layout.activity_card
    val cardFragment = R.layout.fragment_card
}
