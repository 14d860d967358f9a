/*
 * Supplies the bare setAlias log prefix, with no payload detail attached.
 */
package plugin.base

internal object SetAliasPrefixMessage : () -> String {
    override fun invoke(): String {
        return "MoEPluginBase_4.2.1__PluginHelper setAlias() : "
    }
}
