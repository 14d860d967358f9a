package campaign

/**
 * The campaign of a test in-app session: its category ("general" or "smart") and its config.
 */
class CampaignMeta(val category: String, private val config: CampaignConfig) {
    /** The campaign's display config. */
    fun config(): CampaignConfig = config
}

/**
 * How a test campaign is shown.
 */
class CampaignConfig(private val inAppType: String) {
    /** The in-app type: POP_UP, FULL_SCREEN, NON_INTRUSIVE or SELF_HANDLED. */
    fun inAppType(): String = inAppType
}
