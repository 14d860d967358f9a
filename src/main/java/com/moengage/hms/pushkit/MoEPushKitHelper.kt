package com.moengage.hms.pushkit

import com.moengage.pushbase.internal.t_2
import push.PushService

/**
 * The Push Kit module's side: listeners for the Push Kit tokens.
 */
object MoEPushKitHelper {
    /** This helper. */
    fun getInstance() = this

    /** Adds a listener that hears each Push Kit token the push module is handed. */
    fun addTokenListener(listener: (String, PushService) -> Unit) = t_2.addTokenListener { token, service ->
        if (service == PushService.PUSH_KIT) listener(token, service)
    }
}
