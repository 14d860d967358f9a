// Stand-in for React Native's ReactApplication: the application that owns the React host.
package com.facebook.react

/**
 * An application that runs React Native.
 */
interface ReactApplication {
    /** The app's React host. */
    val reactNativeHost: ReactNativeHost
}
