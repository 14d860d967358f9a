package com.moengage.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The React package of the SDK's bridge module, MoEReactBridge.
 */
class MoEReactPackage : ReactPackage {
    /** The bridge module for [reactContext]. */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MoEReactBridge(reactContext))
}
