/*
 * Checks that the inbox UI handler reports exactly one module entry, pairing the inbox-ui name
 * with its version string, compared as a list by equality.
 */
package com.moengage.inbox.ui.internal

import model.ModuleInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class InboxUIHandlerImplTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun reportsTheInboxUiModule() {
        assertEquals(listOf(ModuleInfo("inbox-ui", "3.2.1")), InboxUIHandlerImpl().getModuleInfo())
    }
}
