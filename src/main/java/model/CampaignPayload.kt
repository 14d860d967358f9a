package model

import campaign.CampaignContext
import enums.CampaignPurpose
import inappmodel.Container
import meta.DeliveryControl
import org.json.JSONObject
import position.InAppPosition

/**
 * A campaign fetched for display. Orientations are Configuration.ORIENTATION_* values.
 */
abstract class CampaignPayload(
    val campaignId: String,
    val campaignContext: CampaignContext,
    val inAppType: String,
    val campaignMeta: JSONObject,
    val campaignDeliveryControl: DeliveryControl,
    val campaignPriority: Long,
    val campaignPurpose: CampaignPurpose?,
    val inAppTemplateType: String,
    val supportedOrientations: Set<Int>
)

/**
 * A campaign the SDK draws: its primary container, and for a nudge its position and delivery config.
 */
class InAppPayload(
    campaignId: String,
    campaignContext: CampaignContext,
    inAppType: String,
    campaignMeta: JSONObject,
    campaignDeliveryControl: DeliveryControl,
    campaignPriority: Long,
    campaignPurpose: CampaignPurpose?,
    inAppTemplateType: String,
    supportedOrientations: Set<Int>,
    val deliveryConfig: JSONObject,
    val primaryContainer: Container?,
    val position: InAppPosition?
) : CampaignPayload(
    campaignId, campaignContext, inAppType, campaignMeta, campaignDeliveryControl,
    campaignPriority, campaignPurpose, inAppTemplateType, supportedOrientations
)

/**
 * A campaign the app draws itself.
 */
class SelfHandledPayload(
    campaignId: String,
    campaignContext: CampaignContext,
    inAppType: String,
    campaignMeta: JSONObject,
    campaignDeliveryControl: DeliveryControl,
    campaignPriority: Long,
    campaignPurpose: CampaignPurpose?,
    inAppTemplateType: String,
    supportedOrientations: Set<Int>
) : CampaignPayload(
    campaignId, campaignContext, inAppType, campaignMeta, campaignDeliveryControl,
    campaignPriority, campaignPurpose, inAppTemplateType, supportedOrientations
)
