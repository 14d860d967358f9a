/*
 * Tests AdvertisingIdServiceProxy against a local Binder that plays the remote service. The binder
 * checks the interface token and then either writes the exception set in failure or answers the
 * call. The tests expect the proxy to read the id, pass its tracking-limit call through the
 * parcel, and rethrow an exception written in the reply.
 */
package ads.identifier

import android.os.Binder
import android.os.Parcel
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdServiceProxyTest {
    private var sent = -1
    private var failure: Exception? = null

    /** The remote service: answers transaction 1 with an id, 2 with the tracking limit. */
    private val service = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // This throws unless the proxy wrote this interface token first.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            // With failure set, the reply carries only that exception.
            failure?.let { reply!!.writeException(it); return true }
            reply!!.writeNoException()
            // Code 1 answers with the id string. Any other code reads one int into sent and
            // answers 1.
            if (code == 1) reply.writeString("ad-id") else sent = data.readInt().also { reply.writeInt(1) }
            return true
        }
    }

    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun readsIdAndTrackingLimit() {
        val proxy = AdvertisingIdServiceProxy(service)
        assertEquals("ad-id", proxy.id)
        // The service answered 1, and the test expects true back.
        assertTrue(proxy.queryAdTrackingLimit(false))
        // sent holds the int the proxy wrote for the call.
        assertEquals(1, sent)
    }

    @Test
    fun remoteExceptionIsThrown() {
        // This is set before the proxy is built, so the first transaction already fails.
        failure = SecurityException("denied")
        assertThrows(SecurityException::class.java) { AdvertisingIdServiceProxy(service).id }
    }
}
