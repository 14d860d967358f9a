// Stand-in for React Native's DefaultReactNativeHost: the ReactNativeHost that apps extend.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

/**
 * A [ReactNativeHost] with the JS engine switch.
 */
abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    /** Whether JS runs on the Hermes engine. */
    protected open fun isHermesEnabled(): Boolean? = true
}
