// Stand-in for React Native's ReactModule annotation: a native module's name and traits.
package com.facebook.react.module.annotations

/**
 * Names a native module class and says how it is made.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactModule(
    val name: String,
    val needsEagerInit: Boolean = false,
    val hasConstants: Boolean = true,
    val isCxxModule: Boolean = false
)
