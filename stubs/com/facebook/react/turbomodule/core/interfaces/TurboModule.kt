// Stand-in for React Native's TurboModule: marks a native module of the TurboModule system.
package com.facebook.react.turbomodule.core.interfaces

/**
 * Marks a native module that the TurboModule system can serve.
 */
interface TurboModule
