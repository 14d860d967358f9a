/*
 * Deletes the current user for one SDK instance. It first checks that the SDK is enabled and a
 * user is registered, then resets local data and calls the remote delete API. On success it clears
 * user data, the push token and the account and local repositories. A flag turns away a second
 * request while one is running, and the outcome goes to the listener through the main-thread
 * handler.
 */
package userdeletion

import android.content.Context
import cleanup.DataCleaner
import com.moengage.core.internal.push.PushManager
import datareset.DataActionType
import datareset.DataResetHandler
import listeners.DeletionListener
import localdata.LocalDataHandler
import user.UserDeletionData
import modules.ModuleHandler
import repository.RepositoryProvider
import sdk.SdkInstance
import session.SessionManager
import storage.StorageHandler
import threading.ThreadUtils
import utils.JsonUtils

internal class UserDeletionHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserDeletionHandler"

    /**
     * Set to true for the span of a deletion and reset to false on both the completed path and the
     * exception path.
     */
    private var deletionInProgress = false

    @Synchronized
    fun deleteUser(context: Context, deletionListener: DeletionListener) {
        try {
            sdkInstance.logger.log { "$tag deleteUser(): User Deletion process started" }
            // These early returns, like the duplicate check below, end without calling the
            // listener.
            if (!JsonUtils.isSdkEnabled(context, sdkInstance) || !JsonUtils.isUserRegistered(
                    context,
                    sdkInstance
                )
            ) {
                sdkInstance.logger.log { "$tag deleteUser(): SDK is disabled / User Not Registered" }
                return
            }

            if (deletionInProgress) {
                sdkInstance.logger.log { "$tag deleteUser(): User deletion is already in progress, discarding this request" }
                return
            }

            // Set before any reset, so isDeletionInProgress reports true while data is flushed and
            // the API call runs.
            updateUserDeletionInProgressState(true)
            //Flush and reset data synchronously
            flushAndResetData(context)
            // An exception from the remote call skips the success branch and lands in the catch,
            // which reports a failed result.
            val userDeletionResponse = requestUserDeletion(context)

            if (userDeletionResponse.isSuccessful()) {
                sdkInstance.logger.log { "deleteUser(): User Deletion is Successful, Clearing User Data " }
                // Clearing happens only after the server reports success; on failure,
                // flushAndResetData has still reset local data.
                clearUserData(context)

                PushManager.resetPushMessageToken(context)

                RepositoryProvider
                    .getAccountRepository(sdkInstance)
                    .getUserRepository()
                    .logout(context)
                RepositoryProvider
                    .getLocalRepository(context, sdkInstance)
                    .clearData()

            } else {
                sdkInstance.logger.log(1) { "deleteUser(): User Deletion Failed" }
            }

            updateUserDeletionInProgressState(false)
            // The result is delivered through the main-thread handler rather than on the calling
            // thread.
            ThreadUtils.mainHandler().post {
                deletionListener.onResult(userDeletionResponse)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deleteUser(): " }
            updateUserDeletionInProgressState(false)
            // Builds a failure result from the app id and false, so the listener still gets an
            // answer.
            val deletionData = UserDeletionData(JsonUtils.getAppId(sdkInstance), false)
            ThreadUtils.mainHandler().post {
                deletionListener.onResult(deletionData)
            }
        }
    }

    /**
     * Errors are logged and swallowed, so the deletion request is still sent if a reset step
     * throws; the steps after the failing one are skipped.
     */
    private fun flushAndResetData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag flushAndResetData(): Flushing and Resetting User Data" }
            DataResetHandler.resetData(context, sdkInstance, DataActionType.DELETE_USER)
            LocalDataHandler.resetData(context, sdkInstance)
            StorageHandler.resetData(context, sdkInstance)
            PushManager.clearPushData(context, sdkInstance)
            ModuleHandler.clear(context, sdkInstance)
            RepositoryProvider.getLocalRepository(context, sdkInstance).resetData()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag flushAndResetData(): " }
        }
    }

    private fun requestUserDeletion(context: Context): UserDeletionData {
        sdkInstance.logger.log { "$tag deleteUser(): Calling Delete User API" }
        return RepositoryProvider.getRemoteRepository(context, sdkInstance)
            .deleteUser()
    }

    /**
     * Like the reset, a throwing step ends this block with a log entry, and the steps after it do
     * not run.
     */
    private fun clearUserData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag clearData(): Clearing User Data" }
            RepositoryProvider.getRemoteRepository(context, sdkInstance).clearData()
            DataCleaner(context, sdkInstance).cleanData()
            LocalDataHandler.clearData(context, sdkInstance)
            StorageHandler.clearData(context, sdkInstance)
            PushManager.clearPushData(context, sdkInstance)
            ModuleHandler.clear(context, sdkInstance)
            SessionManager.clearSession(sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag clearData(): " }
        }
    }

    private fun updateUserDeletionInProgressState(state: Boolean) {
        sdkInstance.logger.log { "updateUserDeletionInProgressState(): State - $state" }
        this.deletionInProgress = state
    }

    fun isDeletionInProgress(): Boolean {
        return deletionInProgress
    }

}
