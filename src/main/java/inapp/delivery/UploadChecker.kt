package inapp.delivery

import android.content.Context
import sdk.SdkInstance
import utils.JsonUtils

/**
 * Says whether in-app data may be sent.
 */
object UploadChecker {
    /** True when the instance records and sends delivery stats. */
    fun canUploadStats(context: Context, sdkInstance: SdkInstance): Boolean =
        sdkInstance.config.inAppConfig.isStatsLoggingEnabled

    /** True when the in-app module works for the instance: while the SDK is enabled. */
    fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        JsonUtils.isSdkEnabled(context, sdkInstance)
}

/** True when the instance's test in-app data may be batched and sent. */
fun Context.canSync(sdkInstance: SdkInstance): Boolean = UploadChecker.isModuleEnabled(this, sdkInstance)
