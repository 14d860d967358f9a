package com.moengage.core

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import region.DataCenterRegion
import registry.InstanceRegistry

@RunWith(RobolectricTestRunner::class)
class MoEngageTest {
    @Before
    fun clearRegistry() {
        InstanceRegistry.instances.clear()
        InstanceRegistry.defaultInstance = null
    }

    @Test
    fun builtSettingsRegisterOneInstancePerAppId() {
        val context = RuntimeEnvironment.getApplication()
        MoEngage.b.b(MoEngage.Builder(context, "APP1", DataCenterRegion.DATA_CENTER_3).a())
        val first = InstanceRegistry.getInstance("APP1")!!
        assertSame(first, InstanceRegistry.getDefaultInstance())
        assertEquals(DataCenterRegion.DATA_CENTER_3, first.config.dataCenter)

        MoEngage.b.b(MoEngage.Builder(context, "APP2", DataCenterRegion.DATA_CENTER_1).a())
        assertEquals(listOf("APP1", "APP2"), InstanceRegistry.getAllInstances().keys.toList())
        assertSame(first, InstanceRegistry.getDefaultInstance())
    }
}
