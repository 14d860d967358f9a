/*
 * Tests UserDeletionHandler end to end against the data server. setUp registers the user u1 with
 * an attribute, a push token and one tracked event. A successful deletion must clear all of these
 * and remove u1 from the server. A refused deletion keeps the user, but the pending events are
 * still sent. With the SDK disabled or no registered user, no request is made and no result is
 * delivered. Results reach the callback only after the main looper runs.
 */
package userdeletion

import app.push.token.PushBaseHandler
import dataserver.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import repository.RepositoryProvider
import repository.UserRepository
import sdk.SdkInstance
import sdk.analytics.Analytics
import sdk.properties.EventAttributes
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import testsupport.TestSdk
import user.UserDeletionData

@RunWith(RobolectricTestRunner::class)
class UserDeletionHandlerTest {
    private lateinit var sdk: SdkInstance
    private val results = mutableListOf<UserDeletionData>()
    private val context get() = TestSdk.context
    /**
     * Looked up again on every access, so it always uses the sdk set in setUp.
     */
    private val users get() = RepositoryProvider.getAccountRepository(sdk).getUserRepository()

    @Before
    fun setUp() {
        TestSdk.reset()
        TestSdk.startServer()
        sdk = TestSdk.instance("APP1")
        users.setUserAttribute(context, UserRepository.UNIQUE_ID, "u1")
        users.setUserAttribute(context, "city", "Pune")
        preferences(context, sdk).edit().putString(PushBaseHandler.TOKEN_KEY, "tok").apply()
        Analytics.trackEvent(context, "Bought", EventAttributes().addAttribute("price", 3), "APP1")
    }

    /**
     * Counts the rows in the instance's event table.
     */
    private fun eventCount() = InstanceDatabase.get(context, sdk).rawQuery("SELECT COUNT(*) FROM events", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun deletedUserLeavesNoDataBehind() {
        UserDeletionHandler(sdk).deleteUser(context) { results.add(it) }
        // The result has not arrived yet, because it is posted to the main thread.
        assertTrue(results.isEmpty())
        TestSdk.idleMain()
        assertEquals("APP1", results.single().accountMeta.appId)
        assertTrue(results.single().isSuccessful())
        // The server no longer holds u1.
        assertNull(DataServer.users["APP1"]!!["u1"])
        assertNull(users.getUniqueId(context))
        assertEquals(0, users.getUserAttributes(context).length())
        assertEquals(0, eventCount())
        assertNull(preferences(context, sdk).getString(PushBaseHandler.TOKEN_KEY, null))
    }

    @Test
    fun refusedDeletionKeepsTheUser() {
        // The server refuses this path, so the deletion reports failure.
        DataServer.refused.add("/v1/user/delete")
        UserDeletionHandler(sdk).deleteUser(context) { results.add(it) }
        TestSdk.idleMain()
        assertFalse(results.single().isSuccessful())
        assertEquals("u1", users.getUniqueId(context))
        // the pending events were flushed to the server before the request
        assertEquals(1, DataServer.users["APP1"]!!["u1"]!!.getJSONArray("events").length())
        // The local event table is empty even though the deletion failed.
        assertEquals(0, eventCount())
    }

    @Test
    fun nothingIsPostedWithoutAnEnabledSdkAndARegisteredUser() {
        // The first call is made while the SDK is disabled, and the second after logout, so each
        // call lacks exactly one condition.
        preferences(context, sdk).edit().putBoolean("sdk_enabled", false).apply()
        UserDeletionHandler(sdk).deleteUser(context) { results.add(it) }
        preferences(context, sdk).edit().putBoolean("sdk_enabled", true).apply()
        users.logout(context)
        UserDeletionHandler(sdk).deleteUser(context) { results.add(it) }
        TestSdk.idleMain()
        assertTrue(results.isEmpty())
        // Neither call sent anything at all, not even the pending events.
        assertTrue(DataServer.received.isEmpty())
    }
}
