/*
 * Converts campaign state and sync intervals to and from JSON. The writers and parsers use the
 * same key names, so written JSON can be read back. Missing state falls back to defaults, and
 * unreadable sync settings give null instead of failing.
 */
package cards.core

import cards.entity.SyncInterval
import logging.Logger
import cards.model.CampaignState
import org.json.JSONObject

/**
 * Null JSON gives zero counts, not clicked, and -1 for firstReceived and firstSeen as the unset
 * marker; a non-null object missing any key throws.
 */
internal fun parseCampaignState(json: JSONObject?): CampaignState {
    return when {
        json != null -> {
            CampaignState(
                json.getLong("localShowCount"),
                json.getBoolean("isClicked"),
                json.getLong("firstReceived"),
                json.getLong("firstSeen"),
                json.getLong("totalShowCount")
            )
        }

        else -> CampaignState(0L, false, -1L, -1L, 0L)
    }
}

internal fun campaignStateToJson(campaignState: CampaignState): JSONObject {
    return JSONObject()
        .put("localShowCount", campaignState.localShowCount)
        .put("isClicked", campaignState.isClicked)
        .put("firstReceived", campaignState.firstReceived)
        .put("firstSeen", campaignState.firstSeen)
        .put("totalShowCount", campaignState.totalShowCount)
}

internal fun defaultSyncInterval(): SyncInterval {
    // The values follow constructor order: app open, inbox, pull to refresh, user activity,
    // immediate.
    return SyncInterval(2700L, 300L, 5L, 0L, 0L)
}

internal fun parseSyncInterval(syncJson: JSONObject): SyncInterval? {
    return try {
        // The first four keys are required, and a missing or non-numeric one makes this return
        // null; immediate defaults to 0.
        SyncInterval(
            syncJson.getLong("app_open"),
            syncJson.getLong("app_inbox"),
            syncJson.getLong("pull_to_refresh"),
            syncJson.getLong("user_activity"),
            syncJson.optLong("immediate", 0L)
        )
    } catch (e: Throwable) {
        Logger.print(1, e) { "CardsCore_2.3.2_ParsingUtils syncIntervalFromJson() : " }
        return null
    }
}

internal fun syncIntervalToJson(syncInterval: SyncInterval): JSONObject {
    return JSONObject()
        .put("app_open", syncInterval.appOpen)
        .put("app_inbox", syncInterval.appInbox)
        .put("pull_to_refresh", syncInterval.pullToRefresh)
        .put("user_activity", syncInterval.userActivity)
        .put("immediate", syncInterval.immediate)
}
