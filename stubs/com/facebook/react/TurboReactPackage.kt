// Stand-in for React Native's TurboReactPackage: a package that serves its modules by name.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * A package that lists its modules through a [ReactModuleInfoProvider] and makes each one on request.
 */
abstract class TurboReactPackage : ReactPackage {
    /** The module named [name], or null when this package has none by that name. */
    abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

    /** Describes the modules this package serves, keyed by name. */
    abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

    /** Makes every module that the provider lists. */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, reactContext) }
}
