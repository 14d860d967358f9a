package com.moengage.react.cards

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The React package of the cards bridge module, MoEngageCardsBridge.
 */
class MoEngageCardsPackage : ReactPackage {
    /** The cards bridge module for [reactContext]. */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MoEngageCardsBridge(reactContext))
}
