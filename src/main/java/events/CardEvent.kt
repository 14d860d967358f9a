package events

import account.AccountMeta
import sync.SyncData

/**
 * An event of the cards plugin for JS, about the account it names.
 */
abstract class CardEvent(val accountMeta: AccountMeta)

/**
 * A cards sync ended: what it brought (null when no sync ran) and what started it.
 */
class CardSyncEvent(val syncError: SyncData?, val syncType: SyncType, accountMeta: AccountMeta) : CardEvent(accountMeta)
