package campaign.path

import model.PathEventType
import org.json.JSONObject

/**
 * Reads the event type of a trigger filter.
 */
internal object EventTypeParser {

    /** HAS_NOT_EXECUTED when the filter's "executed" flag is false, HAS_EXECUTED otherwise. */
    fun getEventType(filter: JSONObject): PathEventType =
        if (filter.optBoolean("executed", true)) PathEventType.HAS_EXECUTED else PathEventType.HAS_NOT_EXECUTED
}
