package meta

import campaign.CampaignContext
import enums.CampaignPurpose
import org.json.JSONObject
import position.InAppPosition

/**
 * An in-app campaign as delivery sees it: its definition and how often and when it was shown.
 */
data class CampaignMeta(val meta: CampaignData, val state: CampaignState)

/**
 * A campaign's definition. Times are epoch seconds; orientations are Configuration.ORIENTATION_* values;
 * ttlSeconds is how long its secondary trigger path stays open; trigger is the trigger condition of an
 * event-triggered campaign (primary condition, optional secondary condition and wait), null for others.
 */
data class CampaignData(
    val campaignId: String,
    val campaignContext: CampaignContext?,
    val inAppType: String,
    val position: InAppPosition?,
    val campaignPurpose: CampaignPurpose?,
    val supportedOrientations: Set<Int>,
    val deliveryControl: DeliveryControl,
    val expiryTime: Long,
    val displayControl: DisplayControl,
    val secondaryPath: SecondaryPath? = null,
    val ttlSeconds: Long = 0,
    val trigger: JSONObject? = null
)

/**
 * The secondary trigger path of a campaign.
 */
data class SecondaryPath(val pathId: String)

/**
 * How many times a campaign was shown, and when last (epoch seconds).
 */
data class CampaignState(val showCount: Long, val lastShowTime: Long)

/**
 * How often a campaign may be shown.
 */
data class DeliveryControl(val frequencyCapping: FrequencyCapping)

/**
 * The show limits: a maximum count (0 for none), a minimum delay in seconds between two shows, and
 * whether the app-wide delay applies.
 */
data class FrequencyCapping(val ignoreGlobalDelay: Boolean, val maxCount: Long, val minimumDelay: Long)

/**
 * Where a campaign may be shown.
 */
data class DisplayControl(val rules: Rules)

/**
 * The only screen a campaign shows on, and the contexts it needs; null for no restriction.
 */
data class Rules(val screenName: String?, val contexts: Set<String>?)
