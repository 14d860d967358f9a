package integration

/**
 * The framework (e.g. "react_native") and its version that an app reaches the SDK through.
 */
data class IntegrationMeta(val type: String, val version: String)
