/*
 * Clears the stored push tokens for one instance or for all of them, and checks which push modules
 * are present by trying to load their classes by name.
 */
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
        // Removes only the token key from the instance's preferences; apply writes it out in the
        // background.
        preferences(context, sdkInstance).edit().remove(PushBaseHandler.TOKEN_KEY).apply()
    }

    /** Whether the Firebase messaging module is in the app. */
    fun hasFirebaseModule(): Boolean = isPresent("com.moengage.firebase.a_2")

    /** Whether the push module is in the app. */
    fun hasPushModule(): Boolean = isPresent("com.moengage.pushbase.internal.t_2")

    /** Whether the Push Kit module is in the app. */
    fun hasPushKitModule(): Boolean = isPresent("com.moengage.hms.pushkit.MoEPushKitHelper")

    /**
     * Class.forName throws when the class is absent, so any failure counts as not present.
     */
    private fun isPresent(className: String) = runCatching { Class.forName(className) }.isSuccess
}
