/*
 * Converts campaign trigger JSON into a graph of PathNode objects, evaluates that graph as events
 * arrive, and converts it back into trigger-condition JSON. Primary nodes are the roots and
 * secondary nodes hang beneath them through nextNodes. An OR is a union of root sets, and an AND
 * attaches the second path's roots under every leaf of the first, so one node object can sit under
 * several parents. The mark, reset and existence methods walk the graph with an explicit stack and
 * read or change hasConditionSatisfied in place. Secondary marking only descends below primary
 * nodes that are already satisfied, so primary marking has to happen first.
 */
package campaign.path

import java.util.Stack
import model.CampaignPathInfo
import model.PathEventType
import model.PathNode
import model.PathNodeType
import model.TriggerEvent
import model.TriggerPoint
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance

internal class CampaignPathManager(
    private val sdkInstance: SdkInstance,
) {
    /**
     * Prefix placed in front of every log message this class writes.
     */
    private val tag = "TriggerEvaluator_1.3.2_CampaignPathManager"
    /**
     * Decides whether a TriggerEvent matches a node's action name and attributes. The mark and
     * reset methods use it.
     */
    private val eventMatcher = EventMatcher(
        sdkInstance = sdkInstance,
    )

    /**
     * Models AND by adding every root of pathNodes2 to the nextNodes of every leaf of pathNodes1.
     * It changes pathNodes1's nodes in place and returns that same set. Each leaf receives the
     * same pathNodes2 node objects, so those nodes are shared rather than copied. Example: first
     * {A→B, C} has leaves B and C, and second {D} gives B.next = {D} and C.next = {D}, with {A, C}
     * returned.
     */
    fun appendTwoPathsWithAndOperator(
        pathNodes1: Set<PathNode>,
        pathNodes2: Set<PathNode>,
    ): Set<PathNode> {
        sdkInstance.logger.log {
            "$tag appendTwoPathsWithAndOperator() : "
        }
        // An empty side leaves the other side untouched and returns it as the whole result.
        if (pathNodes2.isEmpty()) {
            sdkInstance.logger.log {
                "$tag appendTwoPathsWithAndOperator() : second path is empty"
            }
            return pathNodes1
        }
        if (pathNodes1.isEmpty()) {
            sdkInstance.logger.log {
                "$tag appendTwoPathsWithAndOperator() : first path is empty"
            }
            return pathNodes2
        }
        // Leaves are collected before any children are added, so the appended roots are never
        // treated as leaves of the same call.
        val lastNodes = getLastNodesForPath(pathNodes1)
        lastNodes.forEach {
            it.nextNodes.addAll(pathNodes2)
        }
        return pathNodes1
    }

    /**
     * Builds the full node graph for one campaign trigger. primary_condition.included_filters is
     * required, because getJSONObject throws JSONException when it is absent. secondary_condition
     * is optional. Primary nodes come back with no children, so every primary node becomes a leaf
     * and receives all secondary roots as its next nodes.
     */
    fun buildCampaignTriggeredPath(
        campaignTrigger: JSONObject,
    ): Set<PathNode> {
        sdkInstance.logger.log {
            "$tag buildCampaignTriggeredPath() : trigger = $campaignTrigger"
        }
        val primaryEventNode = campaignTrigger.getJSONObject("primary_condition").getJSONObject("included_filters")
        val primaryPath = buildPrimaryTriggeredPath(
            primaryTrigger = primaryEventNode,
        )
        if (!campaignTrigger.has("secondary_condition")) {
            sdkInstance.logger.log {
                "$tag buildCampaignTriggeredPath() : no secondary condition available"
            }
            return primaryPath
        }
        val secondaryEventNode = campaignTrigger.getJSONObject("secondary_condition").getJSONObject("included_filters")
        val secondaryPath = buildSecondaryTriggeredPath(
            secondaryTrigger = secondaryEventNode,
        )
        return appendTwoPathsWithAndOperator(
            pathNodes1 = primaryPath,
            pathNodes2 = secondaryPath,
        )
    }

    /**
     * The reverse of buildPrimaryTriggeredPath. Each node is flattened into one filter object, its
     * nextNodes are ignored, and the filters are joined under an "or" operator.
     */
    fun buildPrimaryTriggeredCondition(
        eventNodes: Set<PathNode>,
    ): JSONObject {
        sdkInstance.logger.log {
            "$tag buildPrimaryTriggeredCondition() : "
        }
        val filters = JSONArray()
        eventNodes.forEach {
            filters.put(getFilterObject(it))
        }
        sdkInstance.logger.log {
            "$tag buildPrimaryTriggeredCondition() : filters = $filters"
        }
        return JSONObject()
            .put("filter_operator", "or")
            .put("filters", filters)
    }

    /**
     * Each entry of filters becomes an independent PRIMARY node with empty nextNodes, and the
     * returned set means any one of them can start the path. No filter_operator on primaryTrigger
     * is read, so the entries are always treated as alternatives. An empty filters array gives an
     * empty set.
     */
    fun buildPrimaryTriggeredPath(
        primaryTrigger: JSONObject,
    ): Set<PathNode> {
        sdkInstance.logger.log {
            "$tag buildPrimaryTriggeredPath() : trigger = $primaryTrigger"
        }
        val filters = primaryTrigger.getJSONArray("filters")
        val pathNodes = mutableSetOf<PathNode>()
        repeat(filters.length()) {
            val filter = filters.getJSONObject(it)
            pathNodes.add(
                PathNode(
                    actionName = filter.getString("action_name"),
                    attributes = filter.optJSONObject("attributes"),
                    eventType = EventTypeParser.getEventType(filter),
                    nodeType = PathNodeType.PRIMARY,
                    hasConditionSatisfied = filter.optBoolean("has_condition_satisfied", false),
                    nextNodes = mutableSetOf(),
                )
            )
        }
        return pathNodes
    }

    /**
     * Produces the included_filters for the secondary part, and the result always carries a
     * filter_operator. With one root, the root's subgraph conversion is used directly when it is
     * already a group. Otherwise it is wrapped as a one-element "or" group. With several roots,
     * each root's conversion becomes one alternative of an "or" group.
     */
    fun buildSecondaryTriggeredCondition(
        eventNodes: Set<PathNode>,
    ): JSONObject {
        sdkInstance.logger.log {
            "$tag buildSecondaryTriggeredCondition() : "
        }
        if (eventNodes.size == 1) {
            sdkInstance.logger.log {
                "$tag buildSecondaryTriggeredCondition() : returning single node filters"
            }
            val filters = getSecondaryNodeFilters(
                eventNode = eventNodes.first(),
            )
            if (filters.has("filter_operator")) {
                return filters
            }
            return JSONObject()
                .put("filter_operator", "or")
                .put("filters", JSONArray(setOf(filters)))
        }
        val filters = JSONArray()
        eventNodes.forEach {
            filters.put(getSecondaryNodeFilters(it))
        }
        sdkInstance.logger.log {
            "$tag buildSecondaryTriggeredCondition() : filters = $filters"
        }
        return JSONObject()
            .put("filter_operator", "or")
            .put("filters", filters)
    }

    /**
     * Recursively turns a secondary filter tree into SECONDARY nodes. An object without
     * filter_operator is a single event and becomes one node. Otherwise each child is built
     * recursively. "or" unions the children's root sets. Any other operator value chains the
     * children in order, with each later child attached under the leaves of what has been built so
     * far. Example: and[X, or[Y, Z]] gives roots {X} with X.next = {Y, Z}.
     */
    fun buildSecondaryTriggeredPath(
        secondaryTrigger: JSONObject,
    ): Set<PathNode> {
        sdkInstance.logger.log {
            "$tag buildSecondaryTriggeredPath() : trigger = $secondaryTrigger"
        }
        if (!secondaryTrigger.has("filter_operator")) {
            sdkInstance.logger.log {
                "$tag buildSecondaryTriggeredPath() : trigger is of type event"
            }
            return setOf(
                PathNode(
                    actionName = secondaryTrigger.getString("action_name"),
                    attributes = secondaryTrigger.optJSONObject("attributes"),
                    eventType = EventTypeParser.getEventType(secondaryTrigger),
                    nodeType = PathNodeType.SECONDARY,
                    hasConditionSatisfied = secondaryTrigger.optBoolean("has_condition_satisfied", false),
                    nextNodes = mutableSetOf(),
                )
            )
        }
        val filterOperator = secondaryTrigger.getString("filter_operator")
        val filters = secondaryTrigger.getJSONArray("filters")
        sdkInstance.logger.log {
            "$tag buildSecondaryTriggeredPath() : filters = $filters, filterOperator = $filterOperator"
        }
        // This is a var because the AND branch replaces it with a fresh mutable copy of the
        // appended result.
        var pathNodes = mutableSetOf<PathNode>()
        repeat(filters.length()) {
            val filter = filters.getJSONObject(it)
            val path = buildSecondaryTriggeredPath(filter)
            if (filterOperator == "or") {
                pathNodes.addAll(path)
            } else {
                // The first non-empty child starts the chain. Later children are attached beneath
                // its leaves.
                if (pathNodes.size == 0) {
                    pathNodes.addAll(path)
                } else {
                    pathNodes = appendTwoPathsWithAndOperator(
                        pathNodes1 = pathNodes,
                        pathNodes2 = path,
                    ).toMutableSet()
                }
            }
        }
        sdkInstance.logger.log {
            "$tag buildSecondaryTriggeredPath() : path built $pathNodes"
        }
        return pathNodes
    }

    /**
     * Builds the trigger condition object from the campaign path object.
     *
     * This function constructs a trigger condition object based on the provided campaign path. It
     * examines the primary and secondary conditions in the campaign path and builds a
     * corresponding JSON object that represents the trigger condition.
     *
     * @param campaignPathInfo The campaign path object containing the primary and secondary conditions.
     * @return A JSONObject representing the built trigger condition.
     */
    fun buildTriggerCondition(
        campaignPathInfo: CampaignPathInfo,
    ): JSONObject {
        val campaignPath = campaignPathInfo.paths
        sdkInstance.logger.log {
            "$tag buildTriggerCondition() : paths = $campaignPath"
        }
        // With no roots there is nothing to describe, so an empty object is returned without a
        // primary_condition key.
        if (campaignPath.isEmpty()) {
            sdkInstance.logger.log {
                "$tag buildTriggerCondition() : campaign path is empty returning empty object"
            }
            return JSONObject()
        }
        // Every root is written as a primary alternative, whatever its nodeType.
        val primaryCondition = JSONObject()
            .put(
                "primary_condition", JSONObject()
                    .put(
                        "included_filters",
                        buildPrimaryTriggeredCondition(
                            eventNodes = campaignPath,
                        ),
                    ),
            )
        sdkInstance.logger.log {
            "$tag buildTriggerCondition() : primaryCondition = $primaryCondition"
        }
        // The secondary part is read from the first root only. buildCampaignTriggeredPath gives
        // every primary node the same set of secondary roots, so any root would yield the same
        // children.
        if (campaignPath.first().nextNodes.isNotEmpty()) {
            sdkInstance.logger.log {
                "$tag buildTriggerCondition() : adding secondary condition"
            }
            // The wait time is written only alongside a secondary condition.
            primaryCondition.put(
                "trigger_wait_time",
                getWaitTimeObject(campaignPathInfo.waitTime),
            )
            primaryCondition.put(
                "secondary_condition", JSONObject()
                    .put(
                        "included_filters",
                        buildSecondaryTriggeredCondition(
                            eventNodes = campaignPath.first().nextNodes,
                        )
                    )
            )
        }
        sdkInstance.logger.log {
            "$tag buildTriggerCondition() : built condition $primaryCondition"
        }
        return primaryCondition
    }

    /**
     * Searches depth-first through every node reachable from the given roots and stops at the
     * first HAS_NOT_EXECUTED node. No visited set is kept, so a node shared under several parents
     * is popped once per parent.
     */
    fun doesContainHasNotEvent(
        campaignPathNodes: Set<PathNode>,
    ): Boolean {
        sdkInstance.logger.log {
            "$tag doesContainHasNotEvent() : "
        }
        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.log {
                "$tag doesContainHasNotEvent() : no nodes available, returning false"
            }
            return false
        }
        val stack = Stack<PathNode>()
        stack.addAll(campaignPathNodes)
        while (stack.isNotEmpty()) {
            val node = stack.pop()
            if (node.eventType == PathEventType.HAS_NOT_EXECUTED) {
                sdkInstance.logger.log {
                    "$tag doesContainHasNotEvent() : event type hasNot, returning true"
                }
                return true
            }
            stack.addAll(node.nextNodes)
        }
        sdkInstance.logger.log {
            "$tag doesContainHasNotEvent() : no hasNot event found"
        }
        return false
    }

    /**
     * Searches depth-first for a root-to-leaf chain in which every node passes. PRIMARY nodes and
     * HAS_EXECUTED secondary nodes pass when satisfied. A HAS_NOT_EXECUTED node passes only when
     * it is unsatisfied and the trigger point is SCHEDULED_JOB. The method returns true on
     * reaching a passing node with no children. Example: P (satisfied) → S (has-not, unsatisfied)
     * is true for SCHEDULED_JOB and false for any other trigger point.
     */
    fun doesPathExistForCampaign(
        triggerPoint: TriggerPoint,
        campaignPaths: Set<PathNode>,
    ): Boolean {
        sdkInstance.logger.log {
            "$tag doesPathExistForCampaign() : triggerPoint = $triggerPoint"
        }
        val stack = Stack<PathNode>()
        stack.addAll(campaignPaths)
        while (stack.isNotEmpty()) {
            val pathNode = stack.pop()
            when (pathNode.nodeType) {
                PathNodeType.PRIMARY -> {
                    sdkInstance.logger.log {
                        "$tag doesPathExistForCampaign() : processing primary node"
                    }
                    // A failing node drops only its own branch. Other roots and sibling branches
                    // still on the stack are still tried.
                    if (pathNode.hasConditionSatisfied.not()) {
                        sdkInstance.logger.log {
                            "$tag doesPathExistForCampaign() : node not matched, continue with next primary node"
                        }
                        continue
                    }
                    sdkInstance.logger.log {
                        "$tag doesPathExistForCampaign() : node matched, checking for next nodes"
                    }
                    if (pathNode.nextNodes.isEmpty()) {
                        sdkInstance.logger.log {
                            "$tag doesPathExistForCampaign() : path found with primary events only"
                        }
                        return true
                    }
                    stack.addAll(pathNode.nextNodes)
                }

                PathNodeType.SECONDARY -> {
                    sdkInstance.logger.log {
                        "$tag doesPathExistForCampaign() : processing secondary node"
                    }
                    when (pathNode.eventType) {
                        PathEventType.HAS_EXECUTED -> {
                            sdkInstance.logger.log {
                                "$tag doesPathExistForCampaign() : eventType hasExecuted"
                            }
                            if (pathNode.hasConditionSatisfied.not()) {
                                sdkInstance.logger.log {
                                    "$tag doesPathExistForCampaign() : node not matched checking for other path"
                                }
                                continue
                            }
                            sdkInstance.logger.log {
                                "$tag doesPathExistForCampaign() : node matched, checking for next nodes"
                            }
                            if (pathNode.nextNodes.isEmpty()) {
                                sdkInstance.logger.log {
                                    "$tag doesPathExistForCampaign() : path found for secondary events"
                                }
                                return true
                            }
                            stack.addAll(pathNode.nextNodes)
                        }

                        PathEventType.HAS_NOT_EXECUTED -> {
                            sdkInstance.logger.log {
                                "$tag doesPathExistForCampaign() : eventType hasNotExecuted"
                            }
                            // A satisfied has-not node means the excluded event did occur, so this
                            // branch fails.
                            if (pathNode.hasConditionSatisfied) {
                                sdkInstance.logger.log {
                                    "$tag doesPathExistForCampaign() : node matched, checking for other path if any"
                                }
                                continue
                            }
                            // For any other trigger point this branch is dropped without pushing
                            // its children, so a has-not step can only complete during a scheduled
                            // job.
                            if (triggerPoint == TriggerPoint.SCHEDULED_JOB) {
                                sdkInstance.logger.log {
                                    "$tag doesPathExistForCampaign() : proceeding with next nodes as trigger point is scheduled job"
                                }
                                if (pathNode.nextNodes.isEmpty()) {
                                    sdkInstance.logger.log {
                                        "$tag doesPathExistForCampaign() : path found for secondary events"
                                    }
                                    return true
                                }
                                stack.addAll(pathNode.nextNodes)
                            }
                        }
                    }
                }
            }
        }
        sdkInstance.logger.log {
            "$tag doesPathExistForCampaign() : no path exist"
        }
        return false
    }

    /**
     * Converts one node into a flat filter with no reference to its children. The event type
     * becomes the boolean executed, which is true only for HAS_EXECUTED. With org.json, putting a
     * null attributes value removes the key, so a node without attributes yields a filter with no
     * attributes entry.
     */
    fun getFilterObject(
        node: PathNode,
    ): JSONObject {
        sdkInstance.logger.log {
            "$tag getFilterObject() : "
        }
        return JSONObject()
            .put("action_name", node.actionName)
            .put("attributes", node.attributes)
            .put("executed", node.eventType == PathEventType.HAS_EXECUTED)
            .put("has_condition_satisfied", node.hasConditionSatisfied)
    }

    /**
     * Walks depth-first and collects every reachable node whose nextNodes is empty. A node with
     * children is replaced on the stack by those children. Because the result is a set, a leaf
     * reached through several parents is returned once. Empty input gives an empty set.
     */
    fun getLastNodesForPath(
        pathNodes: Set<PathNode>,
    ): Set<PathNode> {
        sdkInstance.logger.log {
            "$tag getLastNodesForPath() : pathNode size = ${pathNodes.size}"
        }
        val stack = Stack<PathNode>()
        stack.addAll(pathNodes)
        val last = mutableSetOf<PathNode>()
        while (stack.isNotEmpty()) {
            val node = stack.pop()
            if (node.nextNodes.isEmpty()) {
                last.add(node)
                continue
            }
            stack.addAll(node.nextNodes)
        }
        sdkInstance.logger.log {
            "$tag getLastNodesForPath() : last size = ${last.size}"
        }
        return last
    }

    /**
     * Recursively converts the subgraph below eventNode into a filter. A leaf becomes its flat
     * filter. A node with one child becomes an "and" group of this node followed by the child's
     * chain. A node with several children becomes and[this node, or[each child's conversion]].
     */
    fun getSecondaryNodeFilters(
        eventNode: PathNode,
    ): JSONObject {
        sdkInstance.logger.log {
            "$tag getSecondaryNodeFilters() : "
        }
        if (eventNode.nextNodes.isEmpty()) {
            sdkInstance.logger.log {
                "$tag getSecondaryNodeFilters() : next node is empty, returning filter object"
            }
            return getFilterObject(
                node = eventNode,
            )
        }
        val set = mutableSetOf<JSONObject>()
        eventNode.nextNodes.forEach {
            sdkInstance.logger.log {
                "$tag getSecondaryNodeFilters() : building next nodes filters"
            }
            // Children are converted before this node's own filter is created, so the result is
            // built from the leaves upward.
            set.add(getSecondaryNodeFilters(it))
        }
        val filter = getFilterObject(eventNode)
        if (set.size == 1) {
            sdkInstance.logger.log {
                "$tag getSecondaryNodeFilters() : single next node"
            }
            // A child result that carries filter_operator is always an "and" group built by this
            // method, so this node's filter is put first in it and the chain stays flat. Example: A
            // -> B -> C gives and[B, C] at B, then and[A, B, C] at A. This changes the child's
            // JSONObject in place.
            val filters = set.first()
            if (filters.has("filter_operator")) {
                sdkInstance.logger.log {
                    "$tag getSecondaryNodeFilters() : directly appending to last filter operator"
                }
                val existingFilters = filters.getJSONArray("filters")
                // The copy runs from the last index down to 0, so each element is moved one place
                // right before its old slot is overwritten. Example: [B, C] becomes [B, C, C],
                // then [B, B, C], and putting at index 0 gives [A, B, C].
                for (index in existingFilters.length() - 1 downTo 0) {
                    existingFilters.put(index + 1, existingFilters.get(index))
                }
                existingFilters.put(0, filter)
            } else {
                sdkInstance.logger.log {
                    "$tag getSecondaryNodeFilters() : no filter operator available, building and operator"
                }
                // The single child is a plain filter, so a new two-element "and" group is created
                // with this node first.
                return JSONObject()
                    .put("filter_operator", "and")
                    .put("filter_type", "nested_filters")
                    .put("filters", JSONArray(setOf(filter, filters)))
            }
            return filters
        }
        sdkInstance.logger.log {
            "$tag getSecondaryNodeFilters() : multi next node, adding or operator"
        }
        // The children are alternatives that follow this node, so they are grouped under "or" and
        // placed after this node's own filter inside an "and".
        val filterOrOperator = JSONObject()
            .put("filter_operator", "or")
            .put("filter_type", "nested_filters")
            .put("filters", JSONArray(set))
        return JSONObject()
            .put("filter_operator", "and")
            .put("filter_type", "nested_filters")
            .put("filters", JSONArray(setOf(filter, filterOrOperator)))
    }

    /**
     * Converts milliseconds to whole seconds with integer division, which truncates. 2500 becomes
     * 2, and any value below 1000 becomes 0.
     */
    fun getWaitTimeObject(
        secondaryWaitTimeMillis: Long,
    ): JSONObject {
        return JSONObject()
            .put(
                "wait_period",
                secondaryWaitTimeMillis / 1000
            )
            .put("unit", "seconds")
    }

    /**
     * Resets the condition status of campaign paths to false.
     *
     * This function iterates through the given campaign path nodes and all their next nodes and resets
     * the condition status of each node to false, indicating that the conditions have not been satisfied yet.
     *
     * @param eventNodes The set of campaign path nodes to reset.
     */
    fun resetCampaignNodes(
        eventNodes: Set<PathNode>,
    ) {
        sdkInstance.logger.log {
            "$tag resetCampaignNodes() : "
        }
        val stack = Stack<PathNode>()
        stack.addAll(eventNodes)
        while (stack.isNotEmpty()) {
            val pathNode = stack.pop()
            // Every reachable node is cleared, primary and secondary, including nodes shared
            // between branches.
            pathNode.hasConditionSatisfied = false
            stack.addAll(pathNode.nextNodes)
        }
    }

    /**
     * Resets the condition status of the given Primary PathNodes that do not match the current trigger event to false.
     *
     * It iterates through the given campaign path nodes, and if a primary node doesn't match the trigger event,
     * it resets the node's condition status to false.
     *
     * @param campaignPathNodes The set of PathNodes to check and reset.
     * @param event The trigger event being processed.
     */
    fun resetNonMatchingPrimaryEvent(
        campaignPathNodes: Set<PathNode>,
        event: TriggerEvent,
    ) {
        sdkInstance.logger.log {
            "$tag resetNonMatchingPrimaryEvent() : event = $event"
        }
        // Only the given top-level nodes are examined, and nextNodes are not visited. A node that
        // matches keeps its current flag, because this method only ever clears.
        campaignPathNodes.forEach { pathNode ->
            if (pathNode.nodeType == PathNodeType.PRIMARY) {
                if (eventMatcher.matches(event, pathNode.actionName, pathNode.attributes).not()) {
                    sdkInstance.logger.log {
                        "$tag resetNonMatchingPrimaryEvent() : node matched"
                    }
                    pathNode.hasConditionSatisfied = false
                }
            }
        }
    }

    /**
     * Marks all secondary campaign path nodes matching the given event as satisfied.
     *
     * This function walks the next nodes of satisfied primary nodes and marks the secondary nodes that match
     * the given event as having their conditions satisfied. If any nodes are marked, it returns `true`,
     * otherwise it returns `false`.
     *
     * @param campaignPathNodes The set of campaign path nodes to check.
     * @param event The trigger event being processed.
     * @return `true` if any nodes were marked as satisfied, otherwise `false`.
     */
    fun markMatchingSecondaryNodesForEvent(
        campaignPathNodes: Set<PathNode>,
        event: TriggerEvent,
    ): Boolean {
        sdkInstance.logger.log {
            "$tag markMatchingSecondaryNodesForEvent() : event = $event"
        }
        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.log {
                "$tag markMatchingSecondaryNodesForEvent() : returning node is empty"
            }
            return false
        }
        var isMarked = false
        val stack = Stack<PathNode>()
        stack.addAll(campaignPathNodes)
        while (stack.isNotEmpty()) {
            val pathNode = stack.pop()
            when (pathNode.nodeType) {
                PathNodeType.PRIMARY -> {
                    // An unsatisfied primary node cuts off its whole subtree. Secondary nodes can
                    // therefore only be marked below a primary node that was already marked, for
                    // example by markMatchingPrimaryNodesForEvent.
                    if (pathNode.hasConditionSatisfied.not()) {
                        sdkInstance.logger.log {
                            "$tag markMatchingSecondaryNodesForEvent() : primary node not marked, checking for other primary node if any"
                        }
                        continue
                    }
                    stack.addAll(pathNode.nextNodes)
                    sdkInstance.logger.log {
                        "$tag markMatchingSecondaryNodesForEvent() : calling for next nodes"
                    }
                }

                PathNodeType.SECONDARY -> {
                    // A secondary node that is already satisfied is not matched again and does not
                    // count toward isMarked. Its children are pushed whether or not it matched, so
                    // a later node in an AND chain can be marked before an earlier one. A
                    // HAS_NOT_EXECUTED node is marked here like any other, and
                    // doesPathExistForCampaign reads that mark as failure.
                    if (pathNode.hasConditionSatisfied.not()) {
                        if (eventMatcher.matches(event, pathNode.actionName, pathNode.attributes)) {
                            pathNode.hasConditionSatisfied = true
                            isMarked = true
                            sdkInstance.logger.log {
                                "$tag markMatchingSecondaryNodesForEvent() : nodes matched"
                            }
                        }
                    }
                    sdkInstance.logger.log {
                        "$tag markMatchingSecondaryNodesForEvent() : calling for next nodes"
                    }
                    stack.addAll(pathNode.nextNodes)
                }
            }
        }
        sdkInstance.logger.log {
            "$tag markMatchingSecondaryNodesForEvent() : isNodeMarked = $isMarked"
        }
        return isMarked
    }

    /**
     * This function marks Primary PathNodes that match the current trigger event.
     *
     * It iterates through the provided set of PathNodes and marks any Primary PathNode as having its conditions satisfied
     * if it matches the provided event. The function returns `true` if any nodes were marked.
     *
     * @param campaignPathNodes The set of PathNodes to check and mark.
     * @param event The trigger event being processed.
     * @return `true` if any nodes were marked as satisfied, otherwise `false`.
     */
    fun markMatchingPrimaryNodesForEvent(
        campaignPathNodes: Set<PathNode>,
        event: TriggerEvent,
    ): Boolean {
        sdkInstance.logger.log {
            "$tag markMatchingPrimaryNodesForEvent() : event = $event"
        }
        var isMarked = false
        // Only the given top-level set is checked, and matching PRIMARY nodes are set to true.
        // Flags are never cleared here. Clearing is done by resetNonMatchingPrimaryEvent or
        // resetCampaignNodes.
        campaignPathNodes.forEach { pathNode ->
            if (pathNode.nodeType == PathNodeType.PRIMARY) {
                if (eventMatcher.matches(event, pathNode.actionName, pathNode.attributes)) {
                    sdkInstance.logger.log {
                        "$tag markMatchingPrimaryNodesForEvent() : node matched"
                    }
                    pathNode.hasConditionSatisfied = true
                    isMarked = true
                }
            }
        }
        sdkInstance.logger.log {
            "$tag markMatchingPrimaryNodesForEvent() : isNodeMarked = $isMarked"
        }
        return isMarked
    }
}
