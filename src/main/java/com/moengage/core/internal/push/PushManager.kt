package com.moengage.core.internal.push

import android.content.Context
import app.push.token.PushBaseHandler
import registry.InstanceRegistry
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * The core's side of push: the push token each instance keeps.
 */
object PushManager {
    /** Forgets every instance's push token, so the next registration hands a token on again. */
    fun resetPushMessageToken(context: Context) {
        InstanceRegistry.getAllInstances().values.forEach { clearPushData(context, it) }
    }

    /** Forgets the instance's push token. */
    fun clearPushData(context: Context, sdkInstance: SdkInstance) {
        preferences(context, sdkInstance).edit().remove(PushBaseHandler.TOKEN_KEY).apply()
    }
}
