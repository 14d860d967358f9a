/*
 * Builds the SDK settings for one app id and starts an instance from them. Builder collects the
 * context, app id, data center, notification settings and log settings. build wraps the builder in
 * a MoEngage, and initialise turns that into an SdkConfig, registers an SdkInstance in
 * InstanceRegistry and hooks the in-app activity tracker to the application.
 */
package com.moengage.core

import android.content.Context
import com.moengage.inapp.internal.InAppActivityTracker
import logging.Logger
import region.DataCenterRegion
import registry.InstanceRegistry
import sdk.InstanceMeta
import sdk.SdkConfig
import sdk.SdkInstance
import sdkconfig.LogSettings
import sdkconfig.NotificationSettings

/**
 * The settings of one app id, built by [Builder]; [initialise] starts an SDK instance with them.
 */
class MoEngage private constructor(internal val builder: Builder) {

    /**
     * Collects the settings: the notification settings and the log settings.
     */
    class Builder(val context: Context, val appId: String, val dataCenter: DataCenterRegion) {
        internal var notificationSettings: NotificationSettings? = null
        /**
         * Used when configureLogs is never called.
         */
        internal var logSettings = LogSettings(3, false)

        fun configureNotificationMetaData(settings: NotificationSettings): Builder {
            notificationSettings = settings
            return this
        }

        fun configureLogs(settings: LogSettings): Builder {
            logSettings = settings
            return this
        }

        fun build(): MoEngage = MoEngage(this)
    }

    companion object {
        /**
         * Creates the SDK instance for the built settings' app id and registers it; an app id that
         * has an instance already keeps it. The in-app module follows the app's activities from then on.
         */
        fun initialise(moEngage: MoEngage) {
            val builder = moEngage.builder
            val appId = builder.appId
            // The instance registered while no default exists becomes the default one.
            val isDefault = InstanceRegistry.getDefaultInstance() == null
            val config = SdkConfig(builder.dataCenter, builder.notificationSettings, builder.logSettings)
            val added = InstanceRegistry.addInstance(SdkInstance(InstanceMeta(appId, isDefault), config))
            Logger.print { "MoEngage initialise() : app id $appId registered: $added" }
            // Runs even when the app id was already registered; register ignores a repeat call for
            // the same application.
            InAppActivityTracker.register(builder.context)
        }
    }
}
