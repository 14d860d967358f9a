/*
 * Runs the React Native bridge end to end inside the Robolectric app. setUp initialises APP1
 * through the plugin initializer with notification settings, starts the main activity and takes
 * the host's React instance manager. Calls go through callNativeMethod with the account-meta and
 * data envelope the bridge expects. Emitted events are read from the device event emitter's
 * recorded list. Stored state is read back from the instance's preferences, database and user
 * repository. The tests cover push tokens and permission results, user data and logout, user
 * deletion and SDK state, and notifications with their inbox messages and clicks.
 */
package com.moengage.react

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import app.push.token.PushBaseHandler
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.firebase.messaging.FirebaseMessaging
import com.moengage.core.MoEngage
import com.moengage.pushbase.internal.t_2
import com.prinovan.consumer.MainActivity
import com.prinovan.consumer.MainApplication
import com.prinovan.consumer.R
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.base.PluginInitializer
import region.DataCenterRegion
import registry.InstanceRegistry
import repository.RepositoryProvider
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import sdkconfig.NotificationSettings
import utils.JsonUtils
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class MoEReactBridgeTest {
    private val context get() = TestSdk.context
    private lateinit var sdk: SdkInstance
    private lateinit var activity: MainActivity
    private lateinit var react: ReactInstanceManager
    /**
     * Re-read on every access as a list of (event name, payload) pairs, so an assertion sees every
     * event emitted up to that point.
     */
    private val events get() = react.currentReactContext.getJSModule(RCTDeviceEventEmitter::class.java).events
    private val users get() = RepositoryProvider.getAccountRepository(sdk).getUserRepository()

    @Before
    fun setUp() {
        TestSdk.reset()
        t_2.listeners.clear()
        // The plugin layer keeps its own instance registry, so it is cleared as well, letting the
        // initialize call below register APP1 afresh.
        plugin.base.InstanceRegistry.getSdkInstances().clear()
        val settings = NotificationSettings(R.drawable.ic_notification, R.drawable.ic_notification, R.color.notification_color, false, true, true)
        PluginInitializer.initialize(MoEngage.Builder(context, "APP1", DataCenterRegion.DATA_CENTER_3).configureNotificationMetaData(settings), null)
        // The !! fails the test at once if initialisation did not register APP1.
        sdk = InstanceRegistry.getInstance("APP1")!!
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        react = (activity.application as MainApplication).reactNativeHost.getReactInstanceManager()
    }

    /**
     * Wraps data in the envelope, for example
     * {"accountMeta":{"appId":"APP1"},"data":{"alias":"u1"}}, and returns the call's result, whose
     * value or errorCode the tests read.
     */
    private fun call(method: String, data: String = "{}", module: String = "MoEReactBridge") =
        react.callNativeMethod(module, method, """{"accountMeta":{"appId":"APP1"},"data":$data}""")

    /**
     * Passes arguments exactly as given, with no envelope, for methods that take a listener name,
     * a count or nothing.
     */
    private fun raw(method: String, vararg args: Any) = react.callNativeMethod("MoEReactBridge", method, *args)

    /**
     * Calls the inbox module and parses the data object out of the JSON string its result resolves
     * with. The !! fails the test if the call produced no result.
     */
    private fun inbox(method: String, data: String = "{}") = JSONObject(call(method, data, "MoEReactInbox")!!.value as String).getJSONObject("data")

    /**
     * Tasks are awaited first and the main looper idled after, so results that tasks post to the
     * main thread are delivered too.
     */
    private fun settle() = TestSdk.awaitTasks(sdk).also { TestSdk.idleMain() }

    /**
     * Null when no push token has been stored for the instance.
     */
    private fun token() = preferences(context, sdk).getString(PushBaseHandler.TOKEN_KEY, null)

    /**
     * Each events row becomes its name joined to its attributes JSON, for example
     * Bought{"price":3}. List(count) moves the cursor once per element, and use closes the cursor
     * afterwards.
     */
    private fun storedEvents() = InstanceDatabase.get(context, sdk).query("events", arrayOf("name", "attributes"), null, null, null, null, null)
        .use { List(it.count) { _ -> it.moveToNext(); it.getString(0) + it.getString(1) } }

    @Test
    fun initializeHandsJsTheHeldEventsAndTokensAndPermissionResultsReachIt() {
        // A token padded with spaces arrives before initialize: it is kept trimmed as f1, and
        // nothing reaches JS yet.
        call("passFcmPushToken", """{"token":" f1 "}""")
        assertEquals(emptyList<Any>(), events)
        // Initialize releases the held token event as the first event sent to JS.
        call("initialize")
        assertEquals("MoEPushTokenGenerated" to """{"platform":"android","token":"f1","pushService":"FCM"}""", events.first())
        // Once initialized, a new token is emitted at once and replaces the stored one.
        call("passPushKitPushToken", """{"token":"h1"}""")
        assertEquals("""{"platform":"android","token":"h1","pushService":"PUSH_KIT"}""", events.last().second)
        assertEquals("h1", token())
        call("pushPermissionResponseAndroid", """{"isGranted":true}""")
        assertEquals("MoEPermissionResult" to """{"platform":"android","type":"push","isGranted":true}""", events.last())

        // With the messaging service reported available, registering stores the token the Firebase
        // instance hands out, once the main looper has run.
        FirebaseMessaging.getInstance().isServiceAvailable = true
        raw("registerForPush")
        TestSdk.idleMain()
        assertEquals(FirebaseMessaging.getInstance().installToken, token())
        // Two listeners added and one removed leave a count of 1. The count is passed as a double
        // because numbers cross the React Native bridge as doubles.
        raw("addListener", "MoEPushClicked")
        raw("addListener", "MoEPushTokenGenerated")
        raw("removeListeners", 1.0)
        assertEquals(1, (react.currentReactContext.getNativeModule("MoEReactBridge") as MoEReactBridge).listenerCount)
    }

    @Test
    fun userCallsStoreTheUsersDataAndLogoutClearsIt() {
        call("trackEvent", """{"eventName":"Bought","eventAttributes":{"price":3}}""")
        call("setUserAttribute", """{"name":"city","value":"Pune"}""")
        call("setAlias", """{"alias":"u1"}""")
        // This raw call carries no envelope and leaves the alias u1 in place, as the attributes
        // checked below show.
        raw("setAlias", "")
        call("setAppStatus", """{"appStatus":"UPDATE"}""")
        call("optOutDataTracking", """{"isOptedOut":true}""")
        call("deviceIdentifierTrackingStatusUpdate", """{"isEnabled":false}""")
        // Two calls with count 2 give 4, so each call adds to the count rather than replacing it.
        repeat(2) { call("updatePushPermissionRequestCountAndroid", """{"count":2}""") }
        assertEquals(listOf("""Bought{"price":3}"""), storedEvents())
        assertEquals("""{"city":"Pune","USER_ATTRIBUTE_UNIQUE_ID":"u1"}""", users.getUserAttributes(context).toString())
        // Keys kept for other features are filtered out and the rest sorted, so the map's string
        // form compares in a fixed order.
        assertEquals("{app_status=UPDATE, data_tracking_opted_out=true, device_identifier_tracking_enabled=false, push_permission_request_count=4}",
            preferences(context, sdk).all.filterKeys { it != "user_attributes" && !it.startsWith("inapp_") && !it.startsWith("authorities") && !it.startsWith("trigger_") }.toSortedMap().toString())

        // Logout removes the unique id and deletes the stored events.
        call("logout")
        assertNull(users.getUniqueId(context))
        assertEquals(emptyList<String>(), storedEvents())
    }

    @Test
    fun deleteUserResolvesWithTheResultAndUpdateSdkStateDisablesTheSdk() {
        // Deletion goes to the data server, so the server is started first.
        TestSdk.startServer()
        call("setAlias", """{"alias":"u1"}""")
        call("trackEvent", """{"eventName":"Bought"}""")
        // The result stays pending until tasks and the main looper have run. It then resolves with
        // the account meta and the deletion outcome.
        val deleted = call("deleteUser")!!
        settle()
        assertEquals("""{"accountMeta":{"appId":"APP1"},"data":{"isUserDeletionSuccess":true}}""", deleted.value)

        call("updateSdkState", """{"isSdkEnabled":false}""")
        assertFalse(JsonUtils.isSdkEnabled(context, sdk))
    }

    @Test
    fun aPushBecomesANotificationAndAnInboxMessageAndPermissionAndSettingsGoToAndroid() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Setup creates the push_default channel, named Notifications.
        raw("setupNotificationChannels")
        assertEquals("Notifications", manager.getNotificationChannel("push_default").name)
        // The payload becomes exactly one notification, with the title and message from its gcm
        // fields and the small icon given in setUp's settings.
        call("passFcmPushPayload", """{"payload":{"gcm_title":"Sale","gcm_message":"Half off","gcm_campaign_id":"k1","gcm_action":"pbp:sale"}}""")
        val notification = shadowOf(manager).allNotifications.single()
        val extras = notification.extras
        assertEquals("Sale Half off", "${extras.getCharSequence(Notification.EXTRA_TITLE)} ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        // The same push is saved as inbox message 1, unclicked, with campaign id k1, action
        // pbp:sale and the original payload. The fields are joined so all are compared in one
        // string.
        val message = inbox("fetchAllMessages").getJSONArray("messages").getJSONObject(0)
        assertEquals("1 k1 pbp:sale false Half off", listOf("id", "campaignId", "action", "isClicked").joinToString(" ") { message.get(it).toString() } + " " + message.getJSONObject("payload").getString("gcm_message"))
        assertEquals(1, inbox("getUnClickedCount").getInt("unClickedCount"))
        // Tracking the click lowers the unclicked count to 0 and starts an activity whose data is
        // the push's action.
        call("trackMessageClicked", """{"id":1}""", "MoEReactInbox")
        assertEquals(0, inbox("getUnClickedCount").getInt("unClickedCount"))
        assertEquals("pbp:sale", shadowOf(activity.application).nextStartedActivity.dataString)
        call("deleteMessage", """{"id":1}""", "MoEReactInbox")
        assertEquals(0, inbox("fetchAllMessages").getJSONArray("messages").length())

        // The permission request goes through the activity and asks only for POST_NOTIFICATIONS.
        raw("requestPushPermissionAndroid")
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The settings call opens the app's notification settings screen, naming this package.
        raw("navigateToSettingsAndroid")
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(context.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // The first tap opens the app, the second reaches it running; a later resume sends nothing more.
        val tap = { title: String ->
            call("passFcmPushPayload", """{"payload":{"gcm_title":"$title"}}""")
            shadowOf(manager).allNotifications.single().contentIntent.send()
            shadowOf(activity.application).nextStartedActivity
        }
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap("New")).setup()
        call("initialize")
        opened.pause().stop().newIntent(tap("Newer")).restart().start().resume().pause().resume()
        // Each click event carries the account meta and the payload as sent, here only gcm_title,
        // so New followed by Newer shows exactly one event per tap, in tap order.
        assertEquals(listOf("New", "Newer").map { "MoEPushClicked" to """{"accountMeta":{"appId":"APP1"},"data":{"platform":"android","payload":{"gcm_title":"$it"}}}""" },
            events.filter { it.first == "MoEPushClicked" })
    }
}
