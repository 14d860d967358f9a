package cards.entity

import cards.model.CampaignState
import cards.model.Showtime
import cards.model.Template

/**
 * A stored card: its id and category, its parsed template, when and how often it may show, its
 * state here, its expiry (seconds, -1 never), whether it is still new (not yet delivered) and
 * whether it was deleted here and not yet on the server.
 */
data class CardCampaign(
    val id: String,
    val category: String,
    val template: Template,
    val displayRules: DisplayRules,
    val state: CampaignState,
    var expiresAt: Long,
    val isNewCard: Boolean,
    val timing: Timing,
    val isDeleted: Boolean
)

/**
 * How often a card may show (-1 no limit) and in which daily slot.
 */
data class DisplayRules(val maxShowCount: Long, val showtime: Showtime)

/**
 * How long a card lives after it is first seen (seconds, -1 when its expiry is fixed).
 */
data class Timing(val delay: Long)
