// Stand-in for React Native's ReactModuleInfoProvider (moduleinfo.ModuleInfoProvider): a package's module list.
package moduleinfo

import com.facebook.react.module.model.ReactModuleInfo

/**
 * Lists a package's native modules.
 */
fun interface ModuleInfoProvider {
    /** The package's modules, keyed by name. */
    fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
