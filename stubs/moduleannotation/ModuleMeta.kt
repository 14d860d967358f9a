// Stand-in for React Native's ReactModule annotation (moduleannotation.ModuleMeta): a native module's name and traits.
package moduleannotation

/**
 * Names a native module class and says how it is made.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleMeta(
    val name: String,
    val needsEagerInit: Boolean = false,
    val hasConstants: Boolean = true,
    val isCxxModule: Boolean = false
)
