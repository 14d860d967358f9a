package com.moengage.core

import android.content.Context
import com.moengage.inapp.internal.d_2
import logging.Logger
import region.DataCenterRegion
import registry.InstanceRegistry
import sdk.InstanceMeta
import sdk.SdkConfig
import sdk.SdkInstance
import sdkconfig.LogSettings
import sdkconfig.NotificationSettings

/**
 * The settings of one app id, built by [Builder]; [b.b] starts an SDK instance with them.
 */
class MoEngage private constructor(internal val builder: Builder) {

    /**
     * Collects the settings: [c] the notification settings, [b] the log settings; [a] builds.
     */
    class Builder(val context: Context, private val appId: String, val dataCenter: DataCenterRegion) {
        internal var notificationSettings: NotificationSettings? = null
        internal var logSettings = LogSettings(3, false)

        fun c(settings: NotificationSettings): Builder {
            notificationSettings = settings
            return this
        }

        fun b(settings: LogSettings): Builder {
            logSettings = settings
            return this
        }

        /** The app id. */
        fun d(): String = appId

        fun a(): MoEngage = MoEngage(this)
    }

    companion object b {
        /**
         * Creates the SDK instance for the built settings' app id and registers it; an app id that
         * has an instance already keeps it. The in-app module follows the app's activities from then on.
         */
        fun b(moEngage: MoEngage) {
            val builder = moEngage.builder
            val appId = builder.d()
            val isDefault = InstanceRegistry.getDefaultInstance() == null
            val config = SdkConfig(builder.dataCenter, builder.notificationSettings, builder.logSettings)
            val added = InstanceRegistry.addInstance(SdkInstance(InstanceMeta(appId, isDefault), config))
            Logger.print { "MoEngage initialise() : app id $appId registered: $added" }
            d_2.register(builder.context)
        }
    }
}
