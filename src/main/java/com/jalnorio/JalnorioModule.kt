package com.jalnorio

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import moduleannotation.ModuleMeta

/**
 * The native module "Jalnorio" that [JalnorioPackage] serves.
 */
@ModuleMeta(name = JalnorioModule.NAME)
class JalnorioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** The module's name, "Jalnorio". */
    override fun getName(): String = NAME

    companion object {
        const val NAME = "Jalnorio"
    }
}
