package inapp.model

import org.json.JSONObject
import testmodel.TestInAppDataPoint

/**
 * Test in-app events sent together: the campaign under test, its attributes and the events.
 */
class TestInAppBatch(val campaignId: String, val attributes: JSONObject, val eventList: List<TestInAppDataPoint>)
