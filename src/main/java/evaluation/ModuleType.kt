/*
 * Names the modules that trigger paths evaluate; in-app is the only one.
 */
package evaluation

/**
 * A module whose campaigns the trigger paths evaluate.
 */
enum class ModuleType {
    IN_APP,
}
