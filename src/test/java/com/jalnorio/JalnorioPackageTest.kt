/*
 * Checks that the React package serves its one native module only under that module's exact name,
 * and that its module-info provider reports one entry with the module's class name and the Turbo
 * flag off.
 */
package com.jalnorio

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class JalnorioPackageTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun servesJalnorioByNameAndDescribesItFromItsAnnotation() {
        val reactContext = ReactApplicationContext(TestSdk.context)
        val module = JalnorioPackage().getModule("Jalnorio", reactContext)
        assertEquals("Jalnorio", (module as JalnorioModule).getName())
        // A name the package doesn't serve yields null rather than an exception.
        assertNull(JalnorioPackage().getModule("Other", reactContext))

        val infos = JalnorioPackage().getReactModuleInfoProvider().getReactModuleInfos()
        assertEquals(setOf("Jalnorio"), infos.keys)
        val info = infos.getValue("Jalnorio")
        assertEquals("Jalnorio", info.name)
        assertEquals(JalnorioModule::class.java.name, info.className)
        assertEquals(false, info.isTurboModule)
    }
}
