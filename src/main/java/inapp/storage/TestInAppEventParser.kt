package inapp.storage

import org.json.JSONObject
import testmodel.TestInAppDataPoint
import utils.JsonUtils

/**
 * Reads a stored test in-app event.
 */
class TestInAppEventParser {
    /** The event that the stored JSON describes. */
    fun parse(json: JSONObject): TestInAppDataPoint = TestInAppDataPoint(
        json.getString("name"),
        JsonUtils.toMap(json.getJSONObject("attributes")),
        json.getJSONObject("device_info"),
        json.getString("time")
    )
}
