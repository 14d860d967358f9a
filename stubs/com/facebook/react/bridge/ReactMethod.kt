// Stand-in for React Native's ReactMethod: marks a native module's methods that JS may call.
package com.facebook.react.bridge

/**
 * Marks a method that JS may call by name.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
