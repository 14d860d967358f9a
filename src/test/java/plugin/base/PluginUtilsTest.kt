/*
 * Tests the plugin's JSON helpers in both directions. They read account, integration and in-app
 * position data from JS payloads, and they turn navigation actions, deletion results, permission
 * results and maps into JSON with a fixed key order. The file also tests that InstanceRegistry
 * hands out one shared object per id, even when two threads ask for it at once. It also tests that
 * TextStyle.createFromMap takes numbers from a ReadableMap and keeps the defaults for keys that
 * are missing or null.
 */
package plugin.base

import account.AccountMeta
import android.os.Bundle
import com.facebook.react.bridge.ReadableMap
import integration.IntegrationMeta
import model.PermissionResult
import model.PermissionType
import navigation.NavigationAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import position.InAppPosition
import style.TextStyle
import testsupport.TestSdk
import user.UserDeletionData
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PluginUtilsTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun jsonFromJsIsReadAndNativeResultsBecomeJson() {
        val payload = JSONObject("""{"accountMeta":{"appId":"A1"},"data":{"position":"bottomLeft"},"integrationMeta":{"type":"rn","version":"2"}}""")
        assertEquals(IntegrationMeta("rn", "2"), integrationMetaFromJson(payload))
        // A payload without integrationMeta gives null rather than an exception.
        assertNull(integrationMetaFromJson(JSONObject()))
        assertEquals(AccountMeta("A1"), parseAccountMeta(payload))
        // bottomLeft maps to BOTTOM_LEFT, while an unknown position name such as middle throws.
        assertEquals(InAppPosition.BOTTOM_LEFT, getInAppPosition(payload))
        assertThrows(UnsupportedOperationException::class.java) { getInAppPosition(JSONObject("""{"data":{"position":"middle"}}""")) }

        // Bundle entries become kvPair, and the integer 1 stays a JSON number.
        val kv = Bundle().apply { putString("k", "v"); putInt("n", 1) }
        assertEquals("""{"type":"screen","value":"Home","kvPair":{"k":"v","n":1}}""",
            navigationActionToJson(NavigationAction("screen", "Home", kv)).toString())
        // A null bundle still produces an empty kvPair object rather than leaving the key out.
        assertEquals("""{"type":"url","value":"u","kvPair":{}}""", navigationActionToJson(NavigationAction("url", "u", null)).toString())
        assertEquals("""{"accountMeta":{"appId":"A1"},"data":{"isUserDeletionSuccess":false}}""",
            userDeletionToJson(UserDeletionData(AccountMeta("A1"), false)).toString())
        assertEquals("""{"platform":"android","type":"push","isGranted":true}""",
            permissionResultToJson(PermissionResult(PermissionType.PUSH, true)).toString())
        // Entries with null values are dropped from the JSON.
        assertEquals("""{"a":1}""", mapToJson(mapOf("a" to 1, "b" to null)).toString())
        // jsonToMap turns every value into a string, so the number 1 becomes "1".
        assertEquals(mapOf("a" to "1", "b" to "x"), JSONObject("""{"a":1,"b":"x"}""").jsonToMap())
        // A name found in the map is replaced by its mapping, and any other name comes back
        // unchanged.
        assertEquals("b", resolveMappedName("a", mapOf("a" to "b")))
        assertEquals("c", resolveMappedName("c", mapOf("a" to "b")))
    }

    @Test
    fun theRegistryGivesOneObjectPerIdAcrossThreads() {
        InstanceRegistry.getSdkInstances().clear()
        val pool = Executors.newFixedThreadPool(2)
        // Both threads ask for X at the same time; they must get the same object, and so must a
        // later call.
        val got = pool.invokeAll(List(2) { Callable { InstanceRegistry.getSdkInstance("X") } }).map { it.get() }
        pool.shutdown()
        assertSame(got[0], got[1])
        assertSame(got[0], InstanceRegistry.getSdkInstance("X"))
    }

    @Test
    fun textStyleTakesTheMapsNumbersAndKeepsDefaultsForAbsentOrNullKeys() {
        // 14.0 and 4.0 become whole numbers, while the null paddingLeft and the missing paddings
        // stay 0.
        val style = TextStyle.createFromMap(ReadableMap(mapOf("fontSize" to 14.0, "paddingTop" to 4.0, "paddingLeft" to null, "opacity" to 0.5)))
        assertEquals(listOf(14, 0, 4, 0, 0), with(style) { listOf(fontSize, paddingBottom, paddingTop, paddingLeft, paddingRight) })
        assertEquals(0.5f, style.opacity)
        // Opacity falls back to 1.0 when the map has no value for it.
        assertEquals(1.0f, TextStyle.createFromMap(ReadableMap(emptyMap())).opacity)
    }
}
