/*
 * A fun interface, so a lambda can receive the deletion result.
 */
package listeners

import user.UserDeletionData

/**
 * Hears the result of a user deletion, on the main thread.
 */
fun interface DeletionListener {
    fun onResult(data: UserDeletionData)
}
