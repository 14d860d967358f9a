package account

/**
 * Names the SDK instance (by its app id) that a call or an event belongs to.
 */
data class AccountMeta(val appId: String)
