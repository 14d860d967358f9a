package config

import account.AccountMeta
import campaign.CampaignContext
import enums.CampaignPurpose
import meta.DeliveryControl
import model.SelfHandledPayload
import org.json.JSONObject

/**
 * What the app is told about an in-app campaign: the account it belongs to and the campaign's details.
 */
open class InAppConfigMeta(
    val accountMeta: AccountMeta,
    val campaignMeta: JSONObject,
    val supportedOrientation: Set<Int>,
    val campaignDeliveryControl: DeliveryControl,
    val campaignContext: CampaignContext,
    val inAppType: String,
    val campaignPriority: Long,
    val campaignPurpose: CampaignPurpose?,
    val inAppTemplateType: String
)

/**
 * An in-app config meta for a nudge, with the nudge's delivery config.
 */
class NudgeConfigMeta(
    accountMeta: AccountMeta,
    campaignMeta: JSONObject,
    supportedOrientation: Set<Int>,
    campaignDeliveryControl: DeliveryControl,
    val deliveryConfig: JSONObject,
    campaignContext: CampaignContext,
    inAppType: String,
    campaignPriority: Long,
    campaignPurpose: CampaignPurpose?,
    inAppTemplateType: String
) : InAppConfigMeta(
    accountMeta, campaignMeta, supportedOrientation, campaignDeliveryControl, campaignContext,
    inAppType, campaignPriority, campaignPurpose, inAppTemplateType
)

/**
 * An in-app config meta for a self-handled campaign, with its whole payload.
 */
class SelfHandledConfigMeta(accountMeta: AccountMeta, val selfHandledPayload: SelfHandledPayload) : InAppConfigMeta(
    accountMeta, selfHandledPayload.campaignMeta, selfHandledPayload.supportedOrientations,
    selfHandledPayload.campaignDeliveryControl, selfHandledPayload.campaignContext, selfHandledPayload.inAppType,
    selfHandledPayload.campaignPriority, selfHandledPayload.campaignPurpose, selfHandledPayload.inAppTemplateType
)
