// Stand-in for React Native's ReactModuleInfoProvider: a package's module list.
package com.facebook.react.module.model

/**
 * Lists a package's native modules.
 */
fun interface ReactModuleInfoProvider {
    /** The package's modules, keyed by name. */
    fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
