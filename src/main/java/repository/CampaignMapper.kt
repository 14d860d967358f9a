/*
 * Builds the in-app models from one stored campaign JSON. map reads the "meta" and "state" objects
 * into a CampaignMeta. mapPayload then takes that CampaignMeta and the same JSON, reads "payload"
 * into an InAppPayload and reuses the meta fields already parsed instead of reading them again.
 * Required keys are read with get* calls and throw JSONException when they are missing. Optional
 * keys use opt* calls, and an empty string for position, campaignPurpose, screenName or
 * displaySize becomes null instead of reaching valueOf.
 */
package repository

import app.inapp.enums.DisplaySize
import campaign.CampaignContext
import enums.CampaignPurpose
import inappmodel.Container
import inappmodel.Margin
import meta.CampaignData
import meta.CampaignMeta
import meta.CampaignState
import meta.DeliveryControl
import meta.DisplayControl
import meta.FrequencyCapping
import meta.Rules
import meta.SecondaryPath
import model.InAppPayload
import org.json.JSONObject
import position.InAppPosition
import style.ContainerStyle

/**
 * Reads a stored in-app campaign: JSON with the fields of [CampaignMeta], nested as in the classes,
 * and its "payload".
 */
class CampaignMapper {
    /** The campaign that the stored JSON describes. */
    fun map(json: JSONObject): CampaignMeta {
        // "meta", "state" and the two nested control objects are required, so a campaign missing
        // any of them throws here, before any model object is built.
        val meta = json.getJSONObject("meta")
        val capping = meta.getJSONObject("deliveryControl").getJSONObject("frequencyCapping")
        val rules = meta.getJSONObject("displayControl").getJSONObject("rules")
        val state = json.getJSONObject("state")
        // Enum text that names no constant makes valueOf throw IllegalArgumentException.
        // Orientations collapse into a set, so [1, 2, 1] becomes {1, 2}. An absent "contexts"
        // gives a null set, while an empty array gives an empty set. A missing "ttlSeconds" reads
        // as 0.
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
                meta.optLong("ttlSeconds"),
                meta.optJSONObject("trigger")
            ),
            CampaignState(state.getLong("showCount"), state.getLong("lastShowTime"))
        )
    }

    /**
     * The view payload of the stored campaign: its "payload" (templateType, priority, deliveryConfig and
     * the primary container's style: height and width in percent, or -2 for wrap content, margin, and a
     * resizeable nudge's displaySize).
     */
    fun mapPayload(campaign: CampaignMeta, json: JSONObject): InAppPayload {
        // The JSON must be the one the campaign was mapped from, because "meta" is passed on raw
        // next to the parsed fields. A campaign without a context gets one built from its own
        // campaignId.
        val meta = campaign.meta
        val payload = json.getJSONObject("payload")
        val style = payload.getJSONObject("primaryContainer").getJSONObject("style")
        // An absent margin becomes an empty object, so each side falls back to 0.0.
        val margin = style.optJSONObject("margin") ?: JSONObject()
        // Height and width are required doubles. A missing priority gives 0, templateType gives ""
        // and deliveryConfig gives an empty object. The two nulls fill maxWidth and
        // widthPercentage.
        return InAppPayload(
            meta.campaignId, meta.campaignContext ?: CampaignContext(meta.campaignId), meta.inAppType,
            json.getJSONObject("meta"), meta.deliveryControl, payload.optLong("priority"), meta.campaignPurpose,
            payload.optString("templateType"), meta.supportedOrientations,
            payload.optJSONObject("deliveryConfig") ?: JSONObject(),
            Container(
                ContainerStyle(
                    style.getDouble("height"), style.getDouble("width"),
                    Margin(margin.optDouble("left", 0.0), margin.optDouble("right", 0.0), margin.optDouble("top", 0.0), margin.optDouble("bottom", 0.0)),
                    null, null, style.optString("displaySize").takeIf { it.isNotEmpty() }?.let { DisplaySize.valueOf(it) }
                )
            ),
            meta.position
        )
    }
}
