// Stand-in for React Native's ReactContextBaseJavaModule: the base of native modules that keep their context.
package com.facebook.react.bridge

/**
 * A native module built with the React context, through which it reaches the app and JS's event emitter.
 */
abstract class ReactContextBaseJavaModule(
    /** The React context the module was built with. */
    protected val reactApplicationContext: ReactApplicationContext
) : NativeModule
