/*
 * Names why a campaign's trigger path failed; only secondary-path expiry exists.
 */
package evaluation

/**
 * Why a campaign's trigger path failed.
 */
enum class CampaignFailureReason {
    SECONDARY_PATH_TIME_EXPIRED,
}
