/*
 * Reports one module entry, a name and a version, through the ModuleInfoProvider interface.
 */
package com.moengage.inbox.ui.internal

import modules.ModuleInfoProvider
import model.ModuleInfo
import androidx.annotation.Keep

@Keep
class InboxUIHandlerImpl : ModuleInfoProvider {
    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("inbox-ui", "3.2.1"))
    }
}
