package testmodel

import org.json.JSONObject
import sdk.properties.EventAttributes

/**
 * A test in-app event to track: its name, its attributes and the device it happened on.
 */
data class TestInAppEventTrackingData(
    val eventName: String,
    val attributes: EventAttributes = EventAttributes(),
    val deviceInfo: JSONObject
)
