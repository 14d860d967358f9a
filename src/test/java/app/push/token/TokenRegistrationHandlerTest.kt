/*
 * Tests push token registration against a FirebaseMessaging test double. The tests set its install
 * token and service availability and read back the token it issued. A listener added to t_2
 * records every token and push service it hears, and each instance's stored token is read from its
 * preferences under PushBaseHandler.TOKEN_KEY. The cases cover fan-out only to
 * registration-enabled instances, trimming and replacement of tokens, retries after a failed or
 * blank fetch, and cancellation of a pending retry on app background. tearDown runs that same
 * cancellation so no retry spills into the next test.
 */
package app.push.token

import com.google.firebase.messaging.FirebaseMessaging
import com.moengage.pushbase.internal.t_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PushService
import sdk.SdkInstance
import sdk.storage.preferences
import testsupport.TestSdk
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TokenRegistrationHandlerTest {
    private val fcm = FirebaseMessaging.getInstance()
    /**
     * The list is thread-safe because retried requests can reach the listener while the test
     * thread is polling it.
     */
    private val heard = CopyOnWriteArrayList<Pair<String, PushService>>()

    @Before
    fun setUp() {
        TestSdk.reset()
        // The listener list outlives a single test, so it is cleared before the recording listener
        // is added again.
        t_2.listeners.clear()
        t_2.addTokenListener { token, service -> heard.add(token to service) }
        // A null install token means no token has been requested yet; a test that asks for none
        // checks it is still null.
        fcm.installToken = null
        fcm.isServiceAvailable = true
    }

    @After
    fun tearDown() = TokenRegistrationHandler.onAppBackground(TestSdk.context)

    private fun kept(instance: SdkInstance) =
        preferences(TestSdk.context, instance).getString(PushBaseHandler.TOKEN_KEY, null)

    /**
     * waitUntil polls for up to 10 s, idling the main looper every 20 ms, and fails the test if
     * the condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            TestSdk.idleMain()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** An instance that retries a failed token request after one second. */
    private fun retryingInstance() =
        TestSdk.instance("APP1").apply { config.pushConfig.tokenRetryInterval = 1 }

    @Test
    fun registerForPushHandsTheTokenOnlyToEnabledInstances() {
        val enabled = TestSdk.instance("APP1")
        val disabled = TestSdk.instance("APP2")
        // Only the first instance should receive and store the token.
        disabled.config.pushConfig.fcmConfig.isRegistrationEnabled = false

        TokenRegistrationHandler.registerForPush(TestSdk.context)
        TestSdk.idleMain()

        val token = fcm.installToken!!
        // With one enabled instance the listener hears the token exactly once, tagged as FCM.
        assertEquals(listOf(token to PushService.FCM), heard)
        assertEquals(token, kept(enabled))
        assertNull(kept(disabled))
    }

    @Test
    fun withNoInstanceEnabledNoTokenIsAskedFor() {
        TestSdk.instance("APP1").config.pushConfig.fcmConfig.isRegistrationEnabled = false

        TokenRegistrationHandler.registerForPush(TestSdk.context)
        TestSdk.idleMain()

        assertNull(fcm.installToken)
        assertTrue(heard.isEmpty())
    }

    @Test
    fun processPushTokenKeepsTheFormattedTokenAndANewOneReplacesIt() {
        val instance = TestSdk.instance("APP1")

        // Surrounding spaces are trimmed before the token is stored and announced.
        TokenRegistrationHandler.processPushToken(TestSdk.context, " tok ")
        assertEquals("tok", kept(instance))

        TokenRegistrationHandler.processPushToken(TestSdk.context, "tok2")
        assertEquals("tok2", kept(instance))
        // Each distinct token reaches the listener once, in arrival order.
        assertEquals(listOf("tok" to PushService.FCM, "tok2" to PushService.FCM), heard)
    }

    @Test
    fun aFailedRequestIsRetriedAfterTheConfiguredDelay() {
        val instance = retryingInstance()
        // An unavailable service makes the first request fail, so nothing is stored until a retry
        // succeeds.
        fcm.isServiceAvailable = false

        TokenRegistrationHandler.registerForPush(TestSdk.context)
        TestSdk.idleMain()
        assertNull(kept(instance))

        fcm.isServiceAvailable = true
        waitUntil { kept(instance) != null }
        assertEquals(fcm.installToken, kept(instance))
    }

    @Test
    fun aBlankTokenIsRetried() {
        val instance = retryingInstance()
        // A blank token counts as a failure: it is neither stored nor announced, and a retry is
        // scheduled.
        fcm.installToken = " "

        TokenRegistrationHandler.registerForPush(TestSdk.context)
        TestSdk.idleMain()
        assertTrue(heard.isEmpty())

        fcm.installToken = "fresh"
        waitUntil { kept(instance) == "fresh" }
    }

    @Test
    fun onAppBackgroundCancelsThePendingRetry() {
        val instance = retryingInstance()
        fcm.isServiceAvailable = false
        TokenRegistrationHandler.registerForPush(TestSdk.context)
        TestSdk.idleMain()

        TokenRegistrationHandler.onAppBackground(TestSdk.context)
        fcm.isServiceAvailable = true
        // Sleeping past the one-second retry interval and idling proves the cancelled retry never
        // runs: no token was issued or stored.
        Thread.sleep(1500)
        TestSdk.idleMain()

        assertNull(fcm.installToken)
        assertNull(kept(instance))
    }
}
