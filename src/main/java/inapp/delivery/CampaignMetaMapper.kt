/*
 * Converts a campaign payload into the config meta object for its runtime type, using the account
 * meta from the given SDK instance. An InAppPayload becomes a NudgeConfigMeta when its type is
 * NON_INTRUSIVE and an InAppConfigMeta otherwise. A SelfHandledPayload is wrapped whole in a
 * SelfHandledConfigMeta, and any other payload type throws ClassCastException.
 */
package inapp.delivery

import sdk.SdkInstance
import model.CampaignPayload
import model.InAppPayload
import model.SelfHandledPayload
import config.InAppConfigMeta
import config.NudgeConfigMeta
import config.SelfHandledConfigMeta

/**
 * Helper function for converting [CampaignPayload] to [InAppConfigMeta].
 *
 * @param sdkInstance SdkInstance corresponding to the current instance.
 * @return [InAppConfigMeta]
 * @throws ClassCastException if the provided payload type is not supported.
 */
fun CampaignPayload.toInAppConfigMeta(sdkInstance: SdkInstance): InAppConfigMeta = when (this) {
    is InAppPayload -> {
        // The check is an exact string match, and only the nudge branch carries deliveryConfig;
        // the two branches otherwise pass the same fields.
        if (this.inAppType == "NON_INTRUSIVE") {
            NudgeConfigMeta(
                accountMeta = sdkInstance.instanceMeta.accountMeta,
                campaignMeta = this.campaignMeta,
                supportedOrientation = LayoutUtils.supportedOrientations(this),
                campaignDeliveryControl = this.campaignDeliveryControl,
                deliveryConfig = this.deliveryConfig,
                campaignContext = campaignContext,
                inAppType = inAppType,
                campaignPriority = campaignPriority,
                campaignPurpose = campaignPurpose,
                inAppTemplateType = inAppTemplateType
            )
        } else {
            InAppConfigMeta(
                accountMeta = sdkInstance.instanceMeta.accountMeta,
                campaignMeta = this.campaignMeta,
                supportedOrientation = LayoutUtils.supportedOrientations(this),
                campaignDeliveryControl = this.campaignDeliveryControl,
                campaignContext = campaignContext,
                inAppType = inAppType,
                campaignPriority = campaignPriority,
                campaignPurpose = campaignPurpose,
                inAppTemplateType = inAppTemplateType
            )
        }
    }

    is SelfHandledPayload -> {
        // The whole payload is passed through as is rather than copied field by field.
        SelfHandledConfigMeta(
            accountMeta = sdkInstance.instanceMeta.accountMeta,
            selfHandledPayload = this
        )
    }

    else -> throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
}
