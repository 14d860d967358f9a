/*
 * Supplies the fixed log text reporting an empty setAlias payload.
 */
package plugin.base

internal object SetAliasEmptyMessage : () -> String {
    override fun invoke(): String {
        return "MoEPluginBase_4.2.1__PluginHelper setAlias() : Alias payload is empty."
    }
}
