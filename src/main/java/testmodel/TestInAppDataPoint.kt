package testmodel

import org.json.JSONObject

/**
 * A tracked test in-app event as it is kept: name, attributes, device and the time it was kept (ISO-8601 UTC).
 */
data class TestInAppDataPoint(
    val eventName: String,
    val attributes: Map<String, Any>,
    val deviceInfo: JSONObject,
    val time: String
)
