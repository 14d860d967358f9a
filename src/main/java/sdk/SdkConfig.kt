package sdk

import region.DataCenterRegion
import sdkconfig.CardConfig
import sdkconfig.InAppConfig
import sdkconfig.LogSettings
import sdkconfig.NotificationSettings

/**
 * The settings an instance was built with.
 */
class SdkConfig(
    val dataCenter: DataCenterRegion,
    val notificationSettings: NotificationSettings?,
    val logSettings: LogSettings,
    val inAppConfig: InAppConfig = InAppConfig()
) {
    /** The instance's push settings. */
    val pushConfig = PushConfig()

    /** The cards screens' settings; pull-to-refresh on and the default no-cards image unless set. */
    var cardConfig = CardConfig(true, -1)
}
