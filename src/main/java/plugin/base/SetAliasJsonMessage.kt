/*
 * Builds setAlias log text by interpolating the JSONObject's string form when invoked.
 */
package plugin.base

import org.json.JSONObject

internal class SetAliasJsonMessage(private val payload: JSONObject) : () -> String {
    override fun invoke(): String {
        return "MoEPluginBase_4.2.1__PluginHelper setAlias() aliasJson: $payload"
    }
}
