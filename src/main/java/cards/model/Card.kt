package cards.model

import cards.entity.CardCampaign

/**
 * A card as the app sees it: its id, its category and its campaign (template, rules, state).
 */
data class Card(val id: String, val category: String, val campaign: CardCampaign)
