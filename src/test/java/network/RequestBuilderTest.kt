/*
 * Tests RequestBuilder. A built request keeps its headers, interceptors and authentication flag,
 * and RestClient runs the interceptors in the order they were added. Seeding a new builder with an
 * existing request yields a copy, so later additions leave the original alone. Invalid
 * combinations fail at build(): a GET request with a body, and an enabled EncryptionKey whose last
 * field is empty.
 */
package network

import android.net.Uri
import dataserver.DataServer
import exception.InvalidRequestException
import interceptor.Interceptor
import java.security.InvalidKeyException
import model.EncryptionKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class RequestBuilderTest {
    @Before
    fun setUp() {
        TestSdk.reset()
        TestSdk.startServer()
    }

    @Test
    fun builtRequestCarriesItsPartsAndRunsAgainstTheServer() {
        val order = mutableListOf<String>()
        // Each interceptor logs its own name, so the order in which they ran can be checked.
        val first = Interceptor { order.add("first"); it }
        // The second interceptor returns a copy of the request with an extra appId header rather
        // than changing the request it was given.
        val second = Interceptor { order.add("second"); it.copy(headers = (it.headers + ("appId" to "APP1")).toMutableMap()) }
        val request = RequestBuilder(RestClient.uri(TestSdk.context, "/v1/authorities"), RequestType.POST)
            .setRequestBody(JSONObject().put("blocked", org.json.JSONArray()))
            .addHeader("h1", "v1").addHeader("h2", "v2")
            .addInterceptor(first).addInterceptors(mutableListOf(second)).setAuthenticateRequest(true)
            .build()
        // Only the builder's headers appear here, because the appId header is added by an
        // interceptor during execution, not at build time.
        assertEquals(mapOf("h1" to "v1", "h2" to "v2"), request.headers)
        assertEquals(listOf(first, second), request.interceptors)

        // Putting host-a first in the server's list lets the response body be checked for it.
        DataServer.authorities.add(0, "host-a")
        val response = RestClient.execute(request)
        assertEquals(listOf("first", "second"), order)
        assertTrue(response.isSuccessful)
        assertEquals("host-a", JSONObject(response.body).getJSONArray("authorities").getString(0))

        val copy = RequestBuilder(request).addHeader("h3", "v3").addInterceptor(first).build()
        // The copy has its own header map, so adding h3 leaves the original with two headers.
        // Adding an interceptor likewise leaves the original with two interceptors while the copy
        // has three.
        assertNotSame(request.headers, copy.headers)
        assertEquals(2, request.headers.size)
        assertEquals(2, request.interceptors.size)
        assertEquals(3, copy.interceptors.size)
        // The authentication flag carries over from the seeding request.
        assertTrue(copy.shouldAuthenticateRequest)
    }

    @Test(expected = InvalidRequestException::class)
    fun getWithBodyIsRefused() {
        // The body alone makes this GET request invalid, so build() throws.
        RequestBuilder(Uri.parse("http://x/y"), RequestType.GET).setRequestBody(JSONObject()).build()
    }

    @Test(expected = InvalidKeyException::class)
    fun enabledKeyNeedsKeyAndVersion() {
        RequestBuilder(Uri.parse("http://x/y"), RequestType.POST)
            .setNetworkDataEncryptionKey(EncryptionKey(true, "key", "")).build()
    }
}
