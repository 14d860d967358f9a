/*
 * Narrows the push module's token hand-off to FCM tokens: each listener added here is wrapped so
 * it only hears tokens whose service is FCM. One shared instance is exposed through getInstance.
 */
package com.moengage.firebase

import com.moengage.pushbase.internal.t_2
import push.PushService

/**
 * The Firebase messaging module's side: listeners for the FCM tokens.
 */
class a_2 private constructor() {
    /** Adds a listener that hears each FCM token the push module is handed. */
    fun addTokenListener(listener: (String, PushService) -> Unit) = t_2.addTokenListener { token, service ->
        if (service == PushService.FCM) listener(token, service)
    }

    companion object {
        private val helper = a_2()

        /** The module's helper. */
        fun getInstance() = helper
    }
}
