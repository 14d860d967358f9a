package evaluation

import model.CampaignEvent

/**
 * A module's listener for the campaigns whose trigger path completes or fails.
 */
interface CampaignEvaluationListener {
    /** Takes the eligible campaigns, by campaign id, with the event that made each eligible. */
    fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, CampaignEvent>)

    /** Takes the campaigns whose trigger path failed, and why. */
    fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>)
}
