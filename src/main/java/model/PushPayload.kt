package model

import account.AccountMeta

/**
 * A push message of an account as the plugin hands it to JS: its data as a map.
 */
class PushPayload(val accountMeta: AccountMeta, val payload: Map<String, Any?>?)
