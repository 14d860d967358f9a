/*
 * Builds the logout log text, embedding the given payload string when invoked.
 */
package plugin.base

internal class LogoutPayloadMessage(private val payload: String) : () -> String {
    override fun invoke(): String {
        return "MoEPluginBase_4.2.1__PluginHelper logout() Payload: $payload"
    }
}
