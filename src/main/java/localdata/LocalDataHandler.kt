/*
 * Wipes the user's stored attributes through the account's user repository, either fully or
 * keeping the unique id.
 */
package localdata

import android.content.Context
import repository.RepositoryProvider
import repository.UserRepository
import sdk.SdkInstance

/**
 * The user's attributes on this device.
 */
object LocalDataHandler {
    /** Drops the user's attributes but the unique id. */
    fun resetData(context: Context, sdkInstance: SdkInstance) {
        val userRepository = RepositoryProvider.getAccountRepository(sdkInstance).getUserRepository()
        // The unique id is read before logout so it can be written back afterwards; when none was
        // set, none is restored.
        val uniqueId = userRepository.getUniqueId(context)
        userRepository.logout(context)
        if (uniqueId != null) userRepository.setUserAttribute(context, UserRepository.UNIQUE_ID, uniqueId)
    }

    /** Drops all the user's attributes. */
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        RepositoryProvider.getAccountRepository(sdkInstance).getUserRepository().logout(context)
    }
}
