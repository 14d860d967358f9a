/*
 * Checks one tracked event against a path node's name and optional attribute filter, logging the
 * outcome.
 */
package campaign.path

import model.TriggerEvent
import org.json.JSONObject
import sdk.SdkInstance

/**
 * Tells whether a tracked event meets a path node's event filter.
 */
internal class EventMatcher(
    private val sdkInstance: SdkInstance,
) {
    private val tag = "TriggerEvaluator_1.3.2_EventMatcher"

    /** True when the event has the node's name and, if the node filters attributes, each of them with an equal value. */
    fun matches(event: TriggerEvent, actionName: String, attributes: JSONObject?): Boolean {
        // Names must match exactly, case included.
        if (event.name != actionName) return false
        // A null filter matches on name alone, and an empty filter does too, because all over no
        // keys is true.
        val matched = attributes == null || attributes.keys().asSequence().all {
            // Values are compared as strings, so an event value 5 matches a filter value "5"; a
            // missing event attribute gives null and fails.
            event.attributes.opt(it)?.toString() == attributes.get(it).toString()
        }
        sdkInstance.logger.log { "$tag matches() : $actionName, attributes matched = $matched" }
        return matched
    }
}
