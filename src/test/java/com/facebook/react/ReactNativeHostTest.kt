/*
 * Tests a React Native host built with two packages: a module package under test and an inline
 * package holding an Echo module. Getting the instance manager builds the modules. The test then
 * finds a native module by name, calls Echo's method by name and checks both the resolved promise
 * value and the event it sent through the device event emitter.
 */
package com.facebook.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.jalnorio.JalnorioModule
import com.jalnorio.JalnorioPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class ReactNativeHostTest {
    /** Sends its argument to JS as an event and resolves with it. */
    private class Echo(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
        override fun getName() = "Echo"

        @ReactMethod
        fun echo(text: String, promise: Promise) {
            // The event is emitted before the promise resolves, so it is already recorded when the
            // test reads the result.
            reactApplicationContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("echoed", text)
            promise.resolve(text)
        }
    }

    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun buildsThePackagesModulesAndCallsThemByName() {
        val host = object : ReactNativeHost(RuntimeEnvironment.getApplication()) {
            override fun getUseDeveloperSupport() = false
            // ReactPackage is built from a lambda that gets the application context and returns
            // its native modules.
            override fun getPackages() = listOf(JalnorioPackage(), ReactPackage { listOf(Echo(it)) })
        }
        val instance = host.getReactInstanceManager()
        assertTrue(instance.currentReactContext.getNativeModule("Jalnorio") is JalnorioModule)

        // The method is called by module and method name with the string argument; the promise
        // returned is not null.
        val promise = instance.callNativeMethod("Echo", "echo", "hi")!!
        assertEquals("hi", promise.value)
        assertEquals(listOf("echoed" to "hi"),
            instance.currentReactContext.getJSModule(RCTDeviceEventEmitter::class.java).events)
    }
}
