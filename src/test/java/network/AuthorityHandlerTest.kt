/*
 * Tests how AuthorityHandler picks a host from the stored authority list and how it refreshes that
 * list from the data server. When a handler finds every stored host blocked, it posts all blocked
 * names to /v1/authorities and merges the reply into local storage. It skips a refresh that falls
 * within an hour of the last one. The remote repository relies on the same rules, so a host that
 * cannot be reached gets blocked and replaced on the next call.
 */
package network

import dataserver.DataServer
import entity.Authority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import repository.RepositoryProvider
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class AuthorityHandlerTest {
    @Before
    fun setUp() {
        TestSdk.reset()
        TestSdk.startServer()
    }

    @Test
    fun blockedAuthoritiesAreReplacedFromTheServerOncePerHour() {
        val sdk = TestSdk.instance("APP1")
        val storage = RepositoryProvider.getLocalRepository(TestSdk.context, sdk)
        // a is blocked and b is not, so b is the first host that is not blocked.
        storage.storeAuthorities(listOf(Authority("a", true), Authority("b", false)))
        val handler = AuthorityHandler(TestSdk.context, sdk)
        assertEquals("b", handler.getNonBlockedAuthority())

        // c is not stored yet; blocking it still adds it, blocked, to storage.
        handler.markAuthorityBlocked("b")
        handler.markAuthorityBlocked("c")
        assertTrue(handler.isAuthorityBlocked("c"))
        // The server now offers a and d. A fresh handler finds b and c blocked, refreshes from the
        // server, and returns d, the first entry that is not blocked.
        DataServer.authorities.clear()
        DataServer.authorities.addAll(listOf("a", "d"))
        assertEquals("d", AuthorityHandler(TestSdk.context, sdk).getNonBlockedAuthority())
        // The request carries every blocked name in storage order: a from the start, then b and c
        // as marked here.
        assertEquals(listOf("a", "b", "c"), DataServer.bodies["/v1/authorities"]!!.getJSONArray("blocked").let { a -> (0 until a.length()).map { a.getString(it) } })
        // Blocked entries stay in storage, and the new host d is appended after them.
        assertEquals(listOf("a", "b", "c", "d"), storage.getAuthorities().map { it.authority })

        // inside the hour: no call
        DataServer.authorities.add("e")
        val calls = DataServer.received.size
        // The refresh just above counts as the last update, so this call returns false, makes no
        // request, and e never reaches storage.
        assertFalse(AuthorityHandler(TestSdk.context, sdk).updateAuthorityFromServer())
        assertEquals(calls, DataServer.received.size)
    }

    @Test
    fun requestsGoToTheFirstNonBlockedAuthorityWhichIsBlockedWhenUnreachable() {
        val sdk = TestSdk.instance("APP1")
        val storage = RepositoryProvider.getLocalRepository(TestSdk.context, sdk)
        // Everything after the first colon becomes 1, so a value such as host:8080 turns into
        // host:1, and requests to it fail to connect.
        val unreachable = DataServer.authorities[0].replaceAfter(":", "1")
        storage.storeAuthorities(listOf(Authority(unreachable, false)))
        val remote = RepositoryProvider.getRemoteRepository(TestSdk.context, sdk)
        // The first call cannot connect, so nothing reaches the server, and the handler marks the
        // only stored host blocked.
        remote.deleteUser()
        assertEquals(emptyList<String>(), DataServer.received)

        // With no unblocked host left, the second call first fetches authorities and then sends
        // the delete to the new host.
        remote.deleteUser()
        assertEquals(listOf("POST /v1/authorities", "POST /v1/user/delete"), DataServer.received)
        assertEquals("[\"$unreachable\"]", DataServer.bodies["/v1/authorities"]!!.getJSONArray("blocked").toString())
        // The blocked host stays first in storage, followed by the server's host, which is not
        // blocked.
        assertEquals(listOf(Authority(unreachable, true), Authority(DataServer.authorities[0], false)), storage.getAuthorities())
    }

    @Test
    fun noAuthorityWhenTheServerHasNone() {
        // The list is emptied before the instance starts, so no authority can ever be fetched.
        DataServer.authorities.clear()
        val sdk = TestSdk.instance("APP1")
        assertNull(AuthorityHandler(TestSdk.context, sdk).getNonBlockedAuthority())
        // Even with no authority available, the clear request still reaches the server.
        RepositoryProvider.getRemoteRepository(TestSdk.context, sdk).clearData()
        assertEquals("POST /v1/device/clear", DataServer.received.last())
    }

    @Test
    fun cacheExpiresAfterAnHour() {
        val handler = AuthorityHandler(TestSdk.context, TestSdk.instance("APP1"))
        // A negative last-update time always counts as expired.
        assertTrue(handler.isCacheExpired(-1, 0))
        // The limit is 3,600,000 ms. From 1000, the time 3,601,000 is exactly one hour later and
        // counts as expired, while 3,600,999 is one millisecond short and does not.
        assertTrue(handler.isCacheExpired(1000, 3601000))
        assertFalse(handler.isCacheExpired(1000, 3600999))
    }
}
