package inapp.delivery

import android.content.Context
import sdk.SdkInstance

/**
 * Says whether in-app data may be sent.
 */
object UploadChecker {
    /** True when the instance records and sends delivery stats. */
    fun canUploadStats(context: Context, sdkInstance: SdkInstance): Boolean =
        sdkInstance.config.inAppConfig.isStatsLoggingEnabled
}
