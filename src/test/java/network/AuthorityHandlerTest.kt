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
        storage.storeAuthorities(listOf(Authority("a", true), Authority("b", false)))
        val handler = AuthorityHandler(TestSdk.context, sdk)
        assertEquals("b", handler.getNonBlockedAuthority())

        handler.markAuthorityBlocked("b")
        handler.markAuthorityBlocked("c")
        assertTrue(handler.isAuthorityBlocked("c"))
        DataServer.authorities.addAll(listOf("a", "d"))
        assertEquals("d", AuthorityHandler(TestSdk.context, sdk).getNonBlockedAuthority())
        assertEquals(listOf("a", "b", "c"), DataServer.bodies["/v1/authorities"]!!.getJSONArray("blocked").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(listOf("a", "b", "c", "d"), storage.getAuthorities().map { it.authority })

        // inside the hour: no call
        DataServer.authorities.add("e")
        val calls = DataServer.received.size
        assertFalse(AuthorityHandler(TestSdk.context, sdk).updateAuthorityFromServer())
        assertEquals(calls, DataServer.received.size)
    }

    @Test
    fun noAuthorityWhenTheServerHasNone() {
        val handler = AuthorityHandler(TestSdk.context, TestSdk.instance("APP1"))
        assertNull(handler.getNonBlockedAuthority())
    }

    @Test
    fun cacheExpiresAfterAnHour() {
        val handler = AuthorityHandler(TestSdk.context, TestSdk.instance("APP1"))
        assertTrue(handler.isCacheExpired(-1, 0))
        assertTrue(handler.isCacheExpired(1000, 3601000))
        assertFalse(handler.isCacheExpired(1000, 3600999))
    }
}
