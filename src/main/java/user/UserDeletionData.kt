/*
 * Holds a deletion result for one account. The secondary constructor wraps an app id in an
 * AccountMeta, and isSuccessful returns the same flag as isUserDeletionSuccess.
 */
package user

import account.AccountMeta

/**
 * The result of a user deletion for one account.
 */
class UserDeletionData(val accountMeta: AccountMeta, val isUserDeletionSuccess: Boolean) {
    constructor(appId: String, isUserDeletionSuccess: Boolean) : this(AccountMeta(appId), isUserDeletionSuccess)

    fun isSuccessful(): Boolean = isUserDeletionSuccess
}
