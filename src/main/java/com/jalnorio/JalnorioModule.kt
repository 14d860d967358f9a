/*
 * A React Native native module with no methods of its own; it only registers under the name
 * Jalnorio.
 */
package com.jalnorio

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule

/**
 * The native module "Jalnorio" that [JalnorioPackage] serves.
 */
@ReactModule(name = JalnorioModule.NAME)
class JalnorioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** The module's name, "Jalnorio". */
    override fun getName(): String = NAME

    /**
     * NAME is a compile-time constant so that the ReactModule annotation can use it.
     */
    companion object {
        const val NAME = "Jalnorio"
    }
}
