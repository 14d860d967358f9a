/*
 * Checks the config model's builder and JSON codec. It also checks that the QA config DSL returns
 * the same builder its block configured, while each createConfigBuilder call makes a new one.
 */
package config

import config.model.ConfigModel
import dsl.buildQaConfig
import dsl.createConfigBuilder
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun builtModelEncodesToJson() {
        val model = ConfigModel.builder().setTitle("Sale").setSubtitle("Today").setUrl("https://shop/sale")
            .setTimestamp(42L).setPayload("{\"a\":1}").build()
        val json = JSONObject(ConfigModel.JSON_CODEC.encode(model))
        // Numbers are widened to Long before comparing because JSONObject can return 42 as an
        // Integer. The payload stays a string rather than nested JSON.
        assertEquals(listOf("Sale", "Today", "https://shop/sale", 42L, "{\"a\":1}"),
            listOf("title", "subtitle", "url", "timestamp", "payload").map { json.get(it).let { v -> if (v is Number) v.toLong() else v } })
    }

    @Test
    fun qaConfigIsTheBuilderItConfigured() {
        var configured: ConfigBuilder? = null
        assertSame(buildQaConfig { configured = this }, configured)
        assertNotSame(createConfigBuilder(), createConfigBuilder())
    }
}
