/*
 * Handles one tracked event on the calling thread, in this order: instance lookup, enable and
 * opt-out checks, database insert, then the triggered in-app check.
 */
package sdk.analytics

import android.content.ContentValues
import android.content.Context
import inapp.delivery.StorageProvider
import model.CampaignEvent
import registry.InstanceRegistry
import sdk.properties.EventAttributes
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import session.SessionManager
import utils.JsonUtils

/**
 * Tracks events: each is stored, with its attributes and the instance's session, in its app's
 * instance database, then handed to the instance's triggered in-apps; none while the SDK is disabled
 * or the app is opted out of data tracking.
 */
object Analytics {
    fun trackEvent(context: Context, eventName: String, attributes: EventAttributes, appId: String) {
        // An app id with no registered instance drops the event silently.
        val sdkInstance = InstanceRegistry.getInstance(appId) ?: return
        // Both flags are read fresh on every call; "sdk_enabled" defaults to true and the opt-out
        // flag defaults to false.
        if (!JsonUtils.isSdkEnabled(context, sdkInstance) ||
            preferences(context, sdkInstance).getBoolean("data_tracking_opted_out", false)
        ) return
        sdkInstance.logger.log { "Analytics trackEvent() : $eventName" }
        // The JSON is built once, so the stored row and the in-app check see the same attributes.
        val json = attributes.build()
        val values = ContentValues().apply {
            put("name", eventName)
            put("attributes", json.toString())
            // The time is the epoch millis of tracking, not of sending.
            put("time", System.currentTimeMillis())
            // This starts a session for the instance if none exists yet.
            put("session", SessionManager.getSessionId(sdkInstance))
        }
        // The row is stored before the in-app step, so the event stays stored even if that step
        // throws.
        InstanceDatabase.get(context, sdkInstance).insert("events", null, values)
        StorageProvider.triggeredInAppHandler(context, sdkInstance).showTriggeredInAppIfPossible(CampaignEvent(eventName, json))
    }
}
