/*
 * Tests how campaign trigger JSON becomes a graph of path nodes and is written back. Primary
 * filters become root nodes, and each secondary filter is chained after them in order. The tests
 * check how events mark nodes as satisfied, how scheduled and event triggers judge a finished
 * path, and how resets clear marks. The last test goes through PathHandler: it stores trigger
 * paths in preferences, initialises the in-app module, and feeds events while a listener queue
 * records eligible campaigns and failures.
 */
package campaign.path

import evaluation.CampaignEvaluationListener
import evaluation.CampaignFailureReason
import evaluation.ModuleType
import evaluation.PathExpiry
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import model.CampaignEvent
import model.CampaignPathInfo
import model.PathEventType
import model.PathNode
import model.TriggerEvent
import model.TriggerPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance
import sdk.storage.preferences
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class CampaignPathTest {
    private lateinit var sdk: SdkInstance
    private lateinit var manager: CampaignPathManager

    /**
     * The primary condition is an OR of A (needing attribute k = v) and B. The secondary condition
     * is an AND of C followed by D not being executed.
     */
    private val trigger = """{"primary_condition":{"included_filters":{"filter_operator":"or","filters":[
        {"action_name":"A","attributes":{"k":"v"}},{"action_name":"B"}]}},
        "secondary_condition":{"included_filters":{"filter_operator":"and","filters":[
        {"action_name":"C"},{"action_name":"D","executed":false}]}}}"""

    @Before
    fun setUp() {
        TestSdk.reset()
        sdk = TestSdk.instance("path-app")
        manager = CampaignPathManager(sdk)
    }

    private fun event(name: String, attributes: String = "{}") = TriggerEvent(name, JSONObject(attributes))

    private fun names(nodes: Set<PathNode>) = nodes.map { it.actionName }.sorted()

    @Test
    fun pathIsBuiltAndWrittenBack() {
        // Both roots A and B lead to one shared C node, which leads to a terminal D node of
        // has-not type.
        val roots = manager.buildCampaignTriggeredPath(JSONObject(trigger))
        assertEquals(listOf("A", "B"), names(roots))
        val (a, b) = roots.sortedBy { it.actionName }
        val c = a.nextNodes.single()
        assertSame(c, b.nextNodes.single())
        assertEquals("C", c.actionName)
        val d = c.nextNodes.single()
        assertEquals(PathEventType.HAS_NOT_EXECUTED, d.eventType)
        assertTrue(d.nextNodes.isEmpty())

        // The wait of 90_000 ms is written back in seconds, so 90 appears as the wait period.
        val condition = manager.buildTriggerCondition(CampaignPathInfo(roots, 90_000))
        val primary = condition.getJSONObject("primary_condition").getJSONObject("included_filters")
        assertEquals("or", primary.getString("filter_operator"))
        assertEquals(2, primary.getJSONArray("filters").length())
        assertEquals(90, condition.getJSONObject("trigger_wait_time").getLong("wait_period"))
        val secondary = condition.getJSONObject("secondary_condition").getJSONObject("included_filters")
        assertEquals("and", secondary.getString("filter_operator"))
        val filters = secondary.getJSONArray("filters")
        assertEquals("C", filters.getJSONObject(0).getString("action_name"))
        assertFalse(filters.getJSONObject(1).getBoolean("executed"))

        // Built again from what was written, the path has the same shape.
        val rebuilt = manager.buildCampaignTriggeredPath(condition)
        // The rebuilt first root leads through C to D, and D keeps its has-not event type.
        val rebuiltD = rebuilt.first().nextNodes.single().nextNodes.single()
        assertEquals(PathEventType.HAS_NOT_EXECUTED, rebuiltD.eventType)
        assertEquals("v", rebuilt.first { it.actionName == "A" }.attributes!!.getString("k"))

        // Without a secondary condition the roots are leaves, and writing them back emits no
        // secondary_condition key.
        val primaryOnly = manager.buildCampaignTriggeredPath(JSONObject(trigger).apply { remove("secondary_condition") })
        assertEquals(listOf("A", "B"), names(primaryOnly))
        assertTrue(primaryOnly.all { it.nextNodes.isEmpty() })
        assertFalse(manager.buildTriggerCondition(CampaignPathInfo(primaryOnly, 0)).has("secondary_condition"))
    }

    @Test
    fun eventsMarkThePath() {
        val roots = manager.buildCampaignTriggeredPath(JSONObject(trigger))
        val a = roots.first { it.actionName == "A" }
        // A with k = w fails the attribute filter. C cannot be marked before any primary node is
        // satisfied.
        assertFalse(manager.markMatchingPrimaryNodesForEvent(roots, event("A", """{"k":"w"}""")))
        assertFalse(manager.markMatchingSecondaryNodesForEvent(roots, event("C")))
        // Extra event attributes such as x are ignored; only the filter's k = v must match.
        assertTrue(manager.markMatchingPrimaryNodesForEvent(roots, event("A", """{"k":"v","x":1}""")))
        assertTrue(a.hasConditionSatisfied)
        assertTrue(manager.markMatchingSecondaryNodesForEvent(roots, event("C")))
        // A path ending in an unmet has-not node counts as complete for a scheduled job but not
        // for an event trigger.
        assertTrue(manager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, roots))
        assertFalse(manager.doesPathExistForCampaign(TriggerPoint.EVENT, roots))
        assertTrue(manager.doesContainHasNotEvent(roots))

        // D happening ends the has-not branch, even on a scheduled run.
        assertTrue(manager.markMatchingSecondaryNodesForEvent(roots, event("D")))
        assertFalse(manager.doesPathExistForCampaign(TriggerPoint.SCHEDULED_JOB, roots))

        // An event matching another primary node clears A's mark but leaves the secondary C mark.
        manager.resetNonMatchingPrimaryEvent(roots, event("B"))
        assertFalse(a.hasConditionSatisfied)
        assertTrue(a.nextNodes.single().hasConditionSatisfied)
        // resetCampaignNodes clears marks through the whole path, not only the roots.
        manager.resetCampaignNodes(roots)
        assertFalse(a.nextNodes.single().hasConditionSatisfied)
        assertFalse(manager.doesContainHasNotEvent(manager.buildPrimaryTriggeredPath(
            JSONObject(trigger).getJSONObject("primary_condition").getJSONObject("included_filters"))))
    }

    /**
     * Queues each success map or failure pair in arrival order. next() waits up to five seconds
     * and returns null on timeout.
     */
    private class Recorder : CampaignEvaluationListener {
        val results = LinkedBlockingQueue<Any>()
        override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, CampaignEvent>) {
            results.add(eligibleCampaigns)
        }

        override fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>) {
            results.add(campaignFailureReason to campaignIds)
        }

        fun next(): Any? = results.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun pathHandlerReportsCompletedAndLapsedPaths() {
        val context = TestSdk.context
        val recorder = Recorder()
        PathHandler.deleteData(context, sdk, ModuleType.IN_APP)
        PathHandler.registerModule(sdk, ModuleType.IN_APP, recorder)
        // Paths are stored as one JSON object keyed by campaign id under the module's preference
        // key. c2 has only a primary condition, so one A event completes it.
        preferences(context, sdk).edit().putString("trigger_paths_IN_APP", JSONObject()
            .put("c1", JSONObject(trigger))
            .put("c2", JSONObject(trigger).apply { remove("secondary_condition") }).toString()).apply()
        PathHandler.initialiseModule(context, sdk, ModuleType.IN_APP)
        // c1's secondary wait runs from its primary event A; D not done by then completes it, C not done fails it.
        PathHandler.updateSecondaryPathInfo(context, sdk, ModuleType.IN_APP, listOf(PathExpiry("c1", "p1", 500)))

        val eventA = CampaignEvent("A", JSONObject("""{"k":"v"}"""))
        PathHandler.showTriggeredInApp(context, sdk, ModuleType.IN_APP, eventA)
        // c2 fires at once on A, while c1 still needs its secondary steps.
        assertEquals(mapOf("c2" to eventA), recorder.next())
        PathHandler.showTriggeredInApp(context, sdk, ModuleType.IN_APP, CampaignEvent("C", JSONObject()))
        // C alone reports nothing at once; c1 is reported only when its wait ends without D.
        assertTrue(recorder.results.isEmpty())
        assertEquals(mapOf("c1" to eventA), recorder.next())
        // A fresh A fires c2 again and starts a new wait for c1. Since no C follows, c1 fails with
        // the secondary-expiry reason.
        PathHandler.showTriggeredInApp(context, sdk, ModuleType.IN_APP, eventA)
        assertEquals(mapOf("c2" to eventA), recorder.next())
        assertEquals(CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED to setOf("c1"), recorder.next())

        // Deleting the module data removes the stored paths, so later events produce no result
        // within a second.
        PathHandler.deleteData(context, sdk, ModuleType.IN_APP)
        assertNull(preferences(context, sdk).getString("trigger_paths_IN_APP", null))
        PathHandler.showTriggeredInApp(context, sdk, ModuleType.IN_APP, eventA)
        assertNull(recorder.results.poll(1, TimeUnit.SECONDS))
    }
}
