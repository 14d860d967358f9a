/*
 * Holds the push token listeners and fans each token out to all of them; the FCM and Push Kit
 * helpers register filtered listeners here. The list is copy-on-write, so listeners can be added
 * while a token is being delivered.
 */
package com.moengage.pushbase.internal

import logging.Logger
import push.PushService
import sdk.SdkInstance
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The push module's token hand-off: its token listeners and the token retry delay.
 */
object t_2 {
    internal val listeners = CopyOnWriteArrayList<(String, PushService) -> Unit>()

    /** Adds a listener that hears each push token the push module is handed, with its service. */
    fun addTokenListener(listener: (token: String, service: PushService) -> Unit) {
        listeners.add(listener)
    }

    /** Hands [token] from [service], registered by [source], to every token listener. */
    fun notifyTokenAvailable(token: String, service: PushService, source: String) {
        Logger.print { "PushBase t_2 notifyTokenAvailable() : token from $service, registered by $source" }
        // Listeners run on the caller's thread in the order they were added; one that throws stops
        // the rest.
        listeners.forEach { it(token, service) }
    }

    /** The token retry delay in seconds: the shortest that the [instances]' push config sets. */
    fun getTokenRetryInterval(instances: Map<String, SdkInstance>): Long =
        instances.values.minOf { it.config.pushConfig.tokenRetryInterval }
}
