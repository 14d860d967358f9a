package modules

import model.ModuleInfo

/**
 * A module of the SDK that reports its name and version.
 */
interface ModuleInfoProvider {
    /** The name and version of each module this provider stands for. */
    fun getModuleInfo(): List<ModuleInfo>
}
