/*
 * Builds a new repository on every call and caches nothing. Repositories share state only through
 * the preferences and database they read.
 */
package repository

import android.content.Context
import sdk.SdkInstance

/**
 * Hands out the core's repositories for an SDK instance.
 */
object RepositoryProvider {
    fun getLocalRepository(context: Context, sdkInstance: SdkInstance) = LocalRepository(context, sdkInstance)

    fun getRemoteRepository(context: Context, sdkInstance: SdkInstance) = RemoteRepository(context, sdkInstance)

    fun getAccountRepository(sdkInstance: SdkInstance) = AccountRepository(sdkInstance)
}
