/*
 * Marks a campaign's special purpose; notification opt-in is the only one.
 */
package enums

/**
 * What a campaign is for, when it has a special purpose: PUSH_OPT_IN asks for notification permission.
 */
enum class CampaignPurpose {
    PUSH_OPT_IN
}
