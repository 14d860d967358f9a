package model

import org.json.JSONObject

/**
 * One event of a campaign's trigger path and the nodes that follow it. Equality is identity, since
 * a node's flag and next nodes change while it sits in sets.
 */
class PathNode(
    val actionName: String,
    val attributes: JSONObject?,
    val eventType: PathEventType,
    val nodeType: PathNodeType,
    var hasConditionSatisfied: Boolean,
    val nextNodes: MutableSet<PathNode>,
)
