package inapp.delivery

import inapp.model.TestInAppBatch
import org.json.JSONArray
import org.json.JSONObject
import testmodel.TestInAppDataPoint

/** The batch as sent to the data server. */
fun TestInAppBatch.toJson(): JSONObject = JSONObject()
    .put("campaign_id", campaignId)
    .put("attributes", attributes)
    .put("events", JSONArray(eventList.map { it.toJson() }))

/** The event as stored and sent. */
fun TestInAppDataPoint.toJson(): JSONObject = JSONObject()
    .put("name", eventName)
    .put("attributes", JSONObject(attributes))
    .put("device_info", deviceInfo)
    .put("time", time)
