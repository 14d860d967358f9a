// Stand-in for React Native's ReactApplicationContext: the context of the React instance that native modules get.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap

/**
 * The application context of one React instance: its native modules by name, JS's event emitter and
 * the activity it runs in.
 */
class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
    private val modules = ConcurrentHashMap<String, NativeModule>()
    /**
     * getJSModule returns this one emitter whatever type is asked for, while React Native returns
     * a JS proxy per module interface.
     */
    private val eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter()

    /** The activity that started the JS component, null before one did. */
    @Volatile
    var currentActivity: Activity? = null
        internal set

    /** The native module named [name], null when the instance has none. */
    fun getNativeModule(name: String): NativeModule? = modules[name]

    /** JS's event emitter, through which native code sends events to JS. */
    fun getJSModule(type: Class<DeviceEventManagerModule.RCTDeviceEventEmitter>): DeviceEventManagerModule.RCTDeviceEventEmitter =
        eventEmitter

    /** Registers [module] under its name. */
    internal fun addNativeModule(module: NativeModule) {
        modules[module.getName()] = module
    }
}
