package com.moengage.react.inbox

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The React package of the inbox bridge module, MoEReactInbox.
 */
class MoEngageInboxPackage : ReactPackage {
    /** The inbox bridge module for [reactContext]. */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MoEReactInbox(reactContext))
}
