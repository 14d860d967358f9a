/*
 * Runs the whole app under Robolectric: each test brings up MainApplication, launches
 * MainActivity, serves in-app campaigns from DataServer and calls the MoEReactBridge methods as JS
 * would. Results are read back from three places: views tagged with a campaign id inside the
 * activity's content view, the delivery stats flushed into the inapp_stats table, and what
 * DataServer received. setUp runs first. It resets the SDK, starts the server, runs onCreate,
 * looks up the instance for the app id and frees nudge positions. Tests then adjust the account
 * before start(), which launches the activity and waits for the SDK's tasks.
 */
package inapp.delivery

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.moengage.inapp.internal.InAppActivityTracker
import com.prinovan.consumer.MainActivity
import com.prinovan.consumer.MainApplication
import dataserver.DataServer
import java.time.Duration
import model.CampaignEvent
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import position.InAppPosition
import registry.InstanceRegistry
import repository.CampaignMapper
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class InAppDisplayTest {
    /**
     * A getter, so each access fetches the current test's application from Robolectric.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Set in setUp after onCreate, so it is the instance registered for the app id in this test.
     */
    private lateinit var sdk: SdkInstance

    /**
     * Builds one campaign as the server sends it. extra is spliced in just before
     * supportedOrientations, so it must be whole JSON members ending in a comma, e.g.
     * "position":"BOTTOM",. rules goes inside the rules object with no trailing comma. In the
     * default payload, width 80 is a percentage of the screen width, as the first test checks, and
     * height -2 is WRAP_CONTENT.
     */
    private fun campaign(id: String, type: String, extra: String = "", rules: String = "", orientations: String = "[1,2]",
                         payload: String = """{"primaryContainer":{"style":{"height":-2,"width":80}}}""") = JSONObject(
        """{"meta":{"campaignId":"$id","campaignContext":{"campaignId":"$id"},"inAppType":"$type",$extra"supportedOrientations":$orientations,
        "deliveryControl":{"frequencyCapping":{"ignoreGlobalDelay":false,"maxCount":0,"minimumDelay":0}},"expiryTime":4000000000,
        "displayControl":{"rules":{$rules}}},"payload":$payload}"""
    )

    @Before
    fun setUp() {
        TestSdk.reset()
        TestSdk.startServer()
        app.onCreate()
        sdk = InstanceRegistry.getInstance("PBPCONSUMER01")!!
        // The tracker is reached statically, so occupied positions are process-wide. Each one is
        // freed for MainActivity so that a nudge from an earlier test cannot hold it.
        InAppPosition.values().forEach { InAppActivityTracker.removeNudgeFromScreen(MainActivity::class.java.name, it) }
        DataServer.inAppAccount("PBPCONSUMER01").apply {
            // A 900 global delay makes a second pop-up in the same test fail with
            // PRT_GLOBAL_DELAY.
            globalDelay = 900
            // Indexes 0 to 3. p1 is only for a screen named Other, so it fails PRT_INVALID_SCREEN
            // on MainActivity. p2 has no rules. n1 (index 2) is a bottom nudge for orientation 1
            // only. s1 is self-handled and needs the checkout context.
            campaigns += listOf(
                campaign("p1", "POP_UP", rules = """"screenName":"Other""""),
                campaign("p2", "POP_UP"),
                campaign("n1", "NON_INTRUSIVE", extra = """"position":"BOTTOM",""", orientations = "[1]"),
                campaign("s1", "SELF_HANDLED", rules = """"contexts":["checkout"]""", payload = """{"text":"Hello"}""")
            )
        }
    }

    /**
     * setup() takes the activity to resumed and visible. The wait lets the SDK's background work
     * finish before a test calls the bridge. The controller is returned so tests can rotate, pause
     * or stop the activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSdk.awaitTasks(sdk) }

    /** Calls the bridge's [method] as JS does, with the app's payload holding [data]. */
    private fun call(method: String, data: String = "{}") = app.reactNativeHost.getReactInstanceManager()
        .callNativeMethod("MoEReactBridge", method, """{"accountMeta":{"appId":"PBPCONSUMER01"},"data":$data}""")

    /**
     * A fresh cursor sits before the first row, so the i-th moveToNext lands on row i, and names
     * come back in query order.
     */
    private fun trackedNames() = InstanceDatabase.get(app, sdk).rawQuery("SELECT name FROM events", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * The bridge answers with a JSON string. Self-handled campaigns sit under data.campaigns,
     * which is empty when none fit the current contexts.
     */
    private fun inApps() = JSONObject(call("getSelfHandledInApps")!!.value as String).getJSONObject("data").getJSONArray("campaigns")

    /**
     * attributes is spliced in raw, so it must be a JSON object literal.
     */
    private fun track(name: String, attributes: String = "{}") = call("trackEvent", """{"eventName":"$name","eventAttributes":$attributes}""")

    /** Starts the app with t1 triggered by viewed_product of shoes and t2 by searched, then added_to_cart within 1 s. */
    private fun startTriggered(): Activity {
        // The prefix stops right after the "action_name" key. Each use appends :"<event>" and the
        // closing brackets; t1's tail }}]}}} closes attributes, the filter, the array,
        // included_filters, primary_condition and trigger.
        val filter = """{"included_filters":{"filters":[{"action_name""""
        DataServer.inAppAccount("PBPCONSUMER01").apply {
            // No global delay here, so t2 can show twice in one test.
            globalDelay = 0
            campaigns += campaign("t1", "POP_UP", """"trigger":{"primary_condition":$filter:"viewed_product","attributes":{"sku":"shoes"}}]}}},""")
            campaigns += campaign("t2", "POP_UP", """"trigger":{"primary_condition":$filter:"searched"}]}},"secondary_condition":
                {"included_filters":{"action_name":"added_to_cart"}},"trigger_wait_time":{"wait_period":1}},""")
        }
        return start().get()
    }

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

    /**
     * Campaign views carry their id as a String tag, and mapNotNull drops every other child. The
     * list follows child order, so a campaign shown twice appears twice.
     */
    private fun shown(activity: Activity) = content(activity).let { c -> (0 until c.childCount).mapNotNull { c.getChildAt(it).tag as? String } }

    /** The stats recorded so far: campaign id to its reasons. */
    private fun stats(): Map<String, Set<String>> {
        // Pending stats are flushed first, so the table holds what the SDK has counted so far.
        StorageProvider.deliveryStatsLogger(sdk).writeStatsToStorage(app)
        // Only the last row is read and nothing is deleted.
        val row = InstanceDatabase.get(app, sdk).rawQuery("SELECT stats FROM inapp_stats", null).use { it.moveToLast(); JSONObject(it.getString(0)) }
        // Each campaign maps to an object keyed by reason, and only the keys are kept:
        // {"p2":{"ATM":..,"IMP":..}} becomes p2 to {ATM, IMP}.
        return row.keys().asSequence().associateWith { row.getJSONObject(it).keys().asSequence().toSet() }
    }

    @Test
    fun theFirstEligiblePopUpShowsOnceWithinTheGlobalDelay() {
        val activity = start().get()
        call("showInApp")
        // This call falls inside the 900 global delay, so only one view appears.
        call("showInApp")
        assertEquals(listOf("p2"), shown(activity))
        // On a 1000 px wide screen, the width would be 1000 * 80 / 100 = 800.
        assertEquals(activity.resources.displayMetrics.widthPixels * 80 / 100, content(activity).findViewWithTag<View>("p2").layoutParams.width)
        val delayed = "PRT_GLOBAL_DELAY"
        // p1 fails for the screen on the first call and for the delay on the second, and both
        // attempts record ATM.
        assertEquals(mapOf("p1" to setOf("ATM", "PRT_INVALID_SCREEN", delayed), "p2" to setOf("ATM", "IMP", delayed)), stats())
        assertEquals(1L, CampaignMapper().map(StorageProvider.getRepository(app, sdk).getCampaignById("p2")!!).state.showCount)
    }

    @Test
    fun aNudgeHoldsItsPositionUntilARotationItDoesNotSupportDismissesIt() {
        val controller = start()
        call("showNudge", """{"position":"bottom"}""")
        // BOTTOM is already held by n1, so this request is logged as
        // PRT_NUDGE_POSITION_UNAVAILABLE.
        call("showNudge", """{"position":"bottom"}""")
        val activity = controller.get()
        assertEquals(listOf("n1"), shown(activity))
        val params = content(activity).findViewWithTag<View>("n1").layoutParams as FrameLayout.LayoutParams
        // Position BOTTOM becomes bottom gravity, centred horizontally, in the content
        // FrameLayout.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertEquals(0, content(activity).findViewWithTag<ViewGroup>("n1").childCount)
        assertEquals(mapOf("n1" to setOf("ATM", "IMP", "PRT_NUDGE_POSITION_UNAVAILABLE")), stats())

        // n1 lists only orientation 1. After the landscape change it is removed and BOTTOM is
        // freed for later nudges.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertTrue(shown(activity).isEmpty())
        assertFalse(InAppActivityTracker.isPositionOccupied(InAppPosition.BOTTOM, MainActivity::class.java.name))
    }

    @Test
    fun aNudgeOpensAtItsDisplaySizeAndEachButtonResizesIt() {
        // Each nudge is named after its displaySize: MINIMISED at TOP and FULLSCREEN at
        // BOTTOM_LEFT, both 50 wide and 20 high.
        DataServer.inAppAccount("PBPCONSUMER01").apply { globalDelay = 0 }.campaigns += listOf("TOP" to "MINIMISED", "BOTTOM_LEFT" to "FULLSCREEN").map { (at, size) ->
            campaign(size, "NON_INTRUSIVE", """"position":"$at",""", payload = """{"primaryContainer":{"style":{"height":20,"width":50,"displaySize":"$size"}}}""")
        }
        val activity = start().get()
        // MINIMISED clicks control 0 then 1, and FULLSCREEN clicks 1 then 0. Each yields three
        // size readings: on opening, after the first click and after the second.
        val (minimised, fullscreen) = listOf("top" to 0, "bottomLeft" to 1).map { (at, button) ->
            call("showNudge", """{"position":"$at"}""")
            TestSdk.idleMain()
            // The newest child of the content view is the nudge just shown.
            val nudge = content(activity).let { it.getChildAt(it.childCount - 1) as ViewGroup }
            val container = nudge.getChildAt(0) as ViewGroup
            val controls = container.getChildAt(1) as ViewGroup
            // Reads five numbers live on each call: the nudge width, the container width and
            // height, and the width and height of the container's first child.
            val size = { listOf(nudge.layoutParams.width) + listOf(container, container.getChildAt(0)).flatMap { listOf(it.layoutParams.width, it.layoutParams.height) } }
            listOf(size()) + listOf(button, 1 - button).map { controls.getChildAt(it) }.map { control ->
                assertEquals(View.VISIBLE, control.visibility)
                val before = container.layoutParams.height
                control.performClick()
                // Each resize starts from the size on screen.
                assertEquals(before, container.layoutParams.height)
                // Advances the main looper 400 ms so the resize finishes before sizes are read
                // again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
                size()
            }
        }
        val width = activity.resources.displayMetrics.widthPixels
        // MINIMISED opens at its 50% (width / 2); FULLSCREEN opens at full width despite its width
        // of 50.
        assertEquals(listOf(width / 2, width), listOf(minimised[0][0], fullscreen[0][0]))
        // FULLSCREEN opens at the size MINIMISED reaches after control 0. Control 1 shrinks it to
        // MINIMISED's opening size, and control 0 grows it back. So control 0 expands and control
        // 1 minimises, whatever the position.
        assertEquals(listOf(minimised[1], minimised[0], minimised[1]), fullscreen)
        // Minimising after expanding restores the opening size exactly.
        assertEquals(minimised[0], minimised[2])
    }

    @Test
    fun aNudgeWithADeliveryDelayShowsOnceAfterIt() {
        // campaigns[2] is n1. A deliveryConfig delay of 1 in its payload holds back its display.
        DataServer.inAppAccount("PBPCONSUMER01").apply { globalDelay = 0 }
            .campaigns[2].getJSONObject("payload").put("deliveryConfig", JSONObject().put("delay", 1))
        val activity = start().get()
        repeat(2) { call("showNudge", """{"position":"bottom"}""") }
        assertTrue(shown(activity).isEmpty())
        // Sleeping past the delay and then idling the main looper runs the display, and the two
        // requests still yield one view.
        Thread.sleep(1500)
        TestSdk.idleMain()
        assertEquals(listOf("n1"), shown(activity))
    }

    @Test
    fun aTrackedEventShowsTheCampaignItsAttributesTrigger() {
        val activity = startTriggered()
        // Right event but wrong sku, so t1 stays hidden.
        track("viewed_product", """{"sku":"hats"}""")
        assertTrue(shown(activity).isEmpty())
        track("viewed_product", """{"sku":"shoes"}""")
        assertEquals(listOf("t1"), shown(activity))
    }

    @Test
    fun aSecondaryEventShowsItsCampaignOnlyWithinTheWaitFromThePrimaryOne() {
        val activity = startTriggered()
        // Trace: this pair within 1 s shows t2. The next searched is followed by a 1.5 s pause, so
        // its added_to_cart is past the wait and shows nothing. The last pair shows t2 again.
        track("searched")
        track("added_to_cart")
        track("searched")
        Thread.sleep(1500)
        track("added_to_cart")
        track("searched")
        track("added_to_cart")
        assertEquals(listOf("t2", "t2"), shown(activity))
    }

    @Test
    fun aSelfHandledInAppNeedsItsContextAndIsCountedWhenJsShowsIt() {
        start()
        // No app context is set yet, so s1, which needs checkout, is not offered.
        assertEquals(0, inApps().length())
        call("setAppContext", """{"contexts":["checkout"]}""")
        val s1 = """{"campaignId":"s1","payload":{"text":"Hello"}}"""
        assertEquals("[$s1]", inApps().toString())
        call("initialize")
        // The result reaches JS as a MoEInAppSelfHandled event in the same accountMeta envelope,
        // read from the emitter's recorded events.
        call("getSelfHandledInApp")
        val events = app.reactNativeHost.getReactInstanceManager().currentReactContext.getJSModule(RCTDeviceEventEmitter::class.java).events
        assertEquals("MoEInAppSelfHandled" to """{"accountMeta":{"appId":"PBPCONSUMER01"},"data":$s1}""", events.last())
        call("resetAppContext")
        assertEquals(0, inApps().length())

        // Reporting "shown" counts the impression: showCount becomes 1 in the campaign cache and
        // s1's stats hold only IMP.
        call("updateSelfHandledInAppStatus", """{"campaignId":"s1","type":"shown"}""")
        assertEquals(1L, StorageProvider.getCampaignCache(sdk).getCampaignMetaList().single { it.meta.campaignId == "s1" }.state.showCount)
        assertEquals(mapOf("s1" to setOf("IMP")), stats())
    }

    @Test
    fun goingToTheBackgroundReportsTheUsersEventsAttributesAndTokenAndTheStats() {
        val controller = start()
        call("showInApp")
        call("trackEvent", """{"eventName":"Viewed","eventAttributes":{"a":1,"b":2}}""")
        call("trackEvent", """{"eventName":"Bought","eventAttributes":{"c":3,"d":4}}""")
        call("setAlias", """{"alias":"u1"}""")
        call("setUserAttribute", """{"name":"city","value":"Pune"}""")
        call("passPushKitPushToken", """{"token":"h1"}""")
        // Pausing and stopping sends the app to the background. Awaiting the tasks lets the
        // uploads reach DataServer.
        controller.pause().stop()
        TestSdk.awaitTasks(sdk)
        val user = DataServer.users["PBPCONSUMER01"]!!["u1"]!!
        val events = user.getJSONArray("events").let { e -> List(e.length()) { e.getJSONObject(it).let { it.getString("name") + it.get("attributes") } } }
        assertEquals(listOf("""Viewed{"a":1,"b":2}""", """Bought{"c":3,"d":4}"""), events)
        // The alias is also stored as the USER_ATTRIBUTE_UNIQUE_ID attribute next to city.
        assertEquals("""{"USER_ATTRIBUTE_UNIQUE_ID":"u1","city":"Pune"} h1""", "${user["attributes"]} ${user["pushToken"]}")
        // One stats upload, holding p2's ATM and IMP from showInApp.
        assertEquals(setOf("ATM", "IMP"), DataServer.inAppStats("PBPCONSUMER01").single().getJSONObject("p2").keys().asSequence().toSet())
    }

    @Test
    fun aDisabledSdkTracksAndShowsNothingAndAnOptedOutAppTracksNothing() {
        val activity = start().get()
        // While disabled, Off is not tracked and showInApp adds no view.
        call("updateSdkState", """{"isSdkEnabled":false}""")
        call("trackEvent", """{"eventName":"Off"}""")
        call("showInApp")
        assertEquals(emptyList<String>(), shown(activity))
        call("updateSdkState", """{"isSdkEnabled":true}""")
        call("trackEvent", """{"eventName":"On"}""")
        call("showInApp")
        assertEquals(listOf("p2"), shown(activity))
        // After opting out, Out is dropped too, so only On reaches the events table.
        call("optOutDataTracking", """{"isOptedOut":true}""")
        call("trackEvent", """{"eventName":"Out"}""")
        assertEquals(listOf("On"), trackedNames())
    }

    @Test
    fun aUserKnownByAnAliasOnlyIsDeletedAndSelfHandledInAppsComeBackAfterwards() {
        start()
        call("setAppContext", """{"contexts":["checkout"]}""")
        call("setAlias", """{"alias":"u1"}""")
        // The call's value is checked only after the SDK tasks and the main looper have run.
        val deleted = call("deleteUser")!!
        TestSdk.awaitTasks(sdk)
        TestSdk.idleMain()
        assertEquals("""{"accountMeta":{"appId":"PBPCONSUMER01"},"data":{"isUserDeletionSuccess":true}}""", deleted.value)
        // s1 is offered again after the deletion, under the checkout context set before it.
        assertEquals("s1", inApps().getJSONObject(0).getString("campaignId"))
    }

    @Test
    fun aTestSessionFromTheSyncSendsItsCampaignsEventsAndEndsWithItsFinalBatchOnceExpired() {
        // The session lasts 3 s from now, in milliseconds.
        val expiry = System.currentTimeMillis() + 3000
        DataServer.inAppAccount("PBPCONSUMER01").testSession = JSONObject("""{"campaignId":"p2","attributes":{"k":"v","n":2},"expiryTime":$expiry}""")
        val controller = start()
        // Polls for up to 5 s (500 × 10 ms) until the session's first event is stored.
        repeat(500) { if (StorageProvider.cardFragment(sdk).testInAppEvents.isEmpty()) Thread.sleep(10) }
        call("showInApp")
        // The second call hits the 900 global delay, which the session records as a
        // DELIVERY_FAILURE.
        call("showInApp")
        controller.pause().stop()
        TestSdk.awaitTasks(sdk)
        // Each event becomes its name followed by its attributes JSON, e.g.
        // DELIVERY_FAILURE{"reason":"PRT_GLOBAL_DELAY"}.
        fun events(batch: JSONObject) = batch.getJSONArray("events").let { e -> List(e.length()) { e.getJSONObject(it).let { it.getString("name") + it.get("attributes") } } }
        val batch = DataServer.testInAppBatches("PBPCONSUMER01").single()
        assertEquals("""p2 {"k":"v","n":2}""", "${batch["campaign_id"]} ${batch["attributes"]}")
        assertEquals(listOf("ACTIVITY_LAUNCHED", "SHOW_INAPP_TRIGGERED", "TEST_INAPP_SHOWN", "SHOW_INAPP_TRIGGERED").map { "$it{}" } +
            """DELIVERY_FAILURE{"reason":"PRT_GLOBAL_DELAY"}""", events(batch))

        // Waits until 10 ms past expiry, so restarting the activity finds the session expired.
        Thread.sleep(expiry - System.currentTimeMillis() + 10)
        controller.start()
        TestSdk.awaitTasks(sdk)
        assertEquals(listOf("""TEST_INAPP_SESSION_TERMINATED{"reason":"session_expired"}"""), events(DataServer.testInAppBatches("PBPCONSUMER01").last()))
        // The elvis makes one assertion cover both: a remaining session is returned and fails it;
        // otherwise the stored test meta must be null.
        assertNull(StorageProvider.cardFragment(sdk).getSession() ?: StorageProvider.getRepository(app, sdk).fetchTestInAppMeta())
    }

    @Test
    fun aTriggeredCampaignWaitingForTheMetaSyncShowsAfterIt() {
        // Refusing the meta endpoint makes the sync at launch fail.
        DataServer.refused += "/v1/inapp/meta"
        val activity = start().get()
        // p2 is evaluated before any meta sync, so it is held rather than shown.
        StorageProvider.triggeredInAppHandler(app, sdk).onCampaignEvaluationSuccess(mapOf("p2" to CampaignEvent("buy", JSONObject())))
        DataServer.refused.clear()
        // Once the sync succeeds, the held campaign is shown.
        StorageProvider.getController(sdk).syncMeta(app)
        assertEquals(listOf("p2"), shown(activity))
    }
}
