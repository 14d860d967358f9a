// Stand-in for React Native's ReactActivity: the activity that runs the JS app.
package com.facebook.react

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * An AppCompatActivity whose delegate starts the JS component in the application's React instance.
 */
abstract class ReactActivity : AppCompatActivity() {

    /** Makes the delegate that names the JS component and starts it. */
    protected abstract fun createReactActivityDelegate(): ReactActivityDelegate

    /**
     * React Native makes the delegate when the activity is constructed; here it is made on create.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createReactActivityDelegate().loadApp()
    }

    /** The application's React host. */
    protected fun getReactNativeHost(): ReactNativeHost = (application as ReactApplication).reactNativeHost
}
