/*
 * Supplies the fixed log text for the helper's initialise() step.
 */
package plugin.base

internal object InitialiseMessage : () -> String {
    override fun invoke(): String {
        return "MoEPluginBase_4.2.1__PluginHelper initialise() "
    }
}
