// Stand-in for React Native's NativeModule: a native module that JS reaches by name.
package com.facebook.react.bridge

/**
 * A native module; JS finds it under [getName].
 */
interface NativeModule {
    /** The name JS calls the module by. */
    fun getName(): String
}
