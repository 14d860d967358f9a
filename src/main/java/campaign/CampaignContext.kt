package campaign

/**
 * The context a campaign's stats are recorded under: the campaign's id.
 */
data class CampaignContext(val campaignId: String)
