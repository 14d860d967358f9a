// Stand-in for React Native's ReactModuleInfo: what a package says about one of its native modules.
package com.facebook.react.module.model

/**
 * A native module's description, as a package lists it.
 */
class ReactModuleInfo(
    /** The name JS calls the module by. */
    val name: String,
    /** The module's class name. */
    val className: String,
    /** Whether it may replace a module of the same name. */
    val canOverrideExistingModule: Boolean,
    /** Whether it is made when the instance starts. */
    val needsEagerInit: Boolean,
    /** Whether it exports constants. */
    val hasConstants: Boolean,
    /** Whether it is a C++ module. */
    val isCxxModule: Boolean,
    /** Whether it is a TurboModule. */
    val isTurboModule: Boolean
)
