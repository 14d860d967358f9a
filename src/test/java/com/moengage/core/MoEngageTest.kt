/*
 * Checks that each built set of settings registers one instance under its app id, kept in creation
 * order, that the first registered stays the default when more are added, and that the instance
 * uses data center 3.
 */
package com.moengage.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.InstanceRegistry
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class MoEngageTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun builtSettingsRegisterOneInstancePerAppId() {
        val first = TestSdk.instance("APP1")
        assertSame(first, InstanceRegistry.getDefaultInstance())
        assertEquals(region.DataCenterRegion.DATA_CENTER_3, first.config.dataCenter)

        TestSdk.instance("APP2")
        assertEquals(listOf("APP1", "APP2"), InstanceRegistry.getAllInstances().keys.toList())
        assertSame(first, InstanceRegistry.getDefaultInstance())
    }
}
