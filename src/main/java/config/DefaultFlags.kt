package config

/**
 * The SDK's built-in defaults.
 */
object DefaultFlags {
    /** Requests are not signed unless a caller asks. */
    fun shouldAuthenticateRequest(): Boolean = false
}
