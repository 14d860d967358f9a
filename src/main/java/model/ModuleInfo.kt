package model

/**
 * The name and version of an SDK module.
 */
data class ModuleInfo(val name: String, val version: String)
