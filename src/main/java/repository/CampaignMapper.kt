package repository

import campaign.CampaignContext
import enums.CampaignPurpose
import meta.CampaignData
import meta.CampaignMeta
import meta.CampaignState
import meta.DeliveryControl
import meta.DisplayControl
import meta.FrequencyCapping
import meta.Rules
import meta.SecondaryPath
import org.json.JSONObject
import position.InAppPosition

/**
 * Reads a stored in-app campaign: JSON with the fields of [CampaignMeta], nested as in the classes.
 */
class CampaignMapper {
    /** The campaign that the stored JSON describes. */
    fun map(json: JSONObject): CampaignMeta {
        val meta = json.getJSONObject("meta")
        val capping = meta.getJSONObject("deliveryControl").getJSONObject("frequencyCapping")
        val rules = meta.getJSONObject("displayControl").getJSONObject("rules")
        val state = json.getJSONObject("state")
        return CampaignMeta(
            CampaignData(
                meta.getString("campaignId"),
                meta.optJSONObject("campaignContext")?.let { CampaignContext(it.getString("campaignId")) },
                meta.getString("inAppType"),
                meta.optString("position").takeIf { it.isNotEmpty() }?.let { InAppPosition.valueOf(it) },
                meta.optString("campaignPurpose").takeIf { it.isNotEmpty() }?.let { CampaignPurpose.valueOf(it) },
                meta.getJSONArray("supportedOrientations").let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() },
                DeliveryControl(
                    FrequencyCapping(
                        capping.getBoolean("ignoreGlobalDelay"),
                        capping.getLong("maxCount"),
                        capping.getLong("minimumDelay")
                    )
                ),
                meta.getLong("expiryTime"),
                DisplayControl(
                    Rules(
                        rules.optString("screenName").takeIf { it.isNotEmpty() },
                        rules.optJSONArray("contexts")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                    )
                ),
                meta.optJSONObject("secondaryPath")?.let { SecondaryPath(it.getString("pathId")) },
                meta.optLong("ttlSeconds")
            ),
            CampaignState(state.getLong("showCount"), state.getLong("lastShowTime"))
        )
    }
}
