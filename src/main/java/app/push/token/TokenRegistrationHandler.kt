/*
 * Fetches the FCM token and passes it to each SDK instance that has FCM registration enabled,
 * retrying on failure. registerForPush requests the token asynchronously, and its completion goes
 * through processTokenResult. That method either hands a non-blank token to processPushToken or
 * schedules a retry. Retries run on a single-thread scheduler kept in shared state, which is
 * created lazily and shut down by onAppBackground. Each retry re-enters registerForPush, so the
 * enabled check runs again every time.
 */
package app.push.token

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.moengage.pushbase.internal.t_2
import logging.Logger
import platform.PlatformCheck
import push.PushService
import registry.InstanceRegistry
import sdk.SdkInstance
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object TokenRegistrationHandler {
    private val TAG = "FCM_7.2.0_TokenRegistrationHandler"
    private var scheduler: ScheduledExecutorService? = null

    fun registerForPush(context: Context) {
        try {
            Logger.print { "$TAG registerForPush() : Will try to register for push" }
            // No Firebase call is made when no instance opts in, including when there are no
            // instances at all.
            if (!isAnyAccountEnabled(InstanceRegistry.getAllInstances())) {
                return
            }
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                onRegistrationComplete(context, task)
            }
        } catch (throwable: Throwable) {
            Logger.print(1, throwable) { "$TAG registerForPush() : " }
        }
    }

    private fun isAnyAccountEnabled(instances: Map<String, SdkInstance>): Boolean {
        instances.values.forEach { instance ->
            if (instance.config.pushConfig.fcmConfig.isRegistrationEnabled) return true
        }
        return false
    }

    private fun onRegistrationComplete(context: Context, task: Task<String>) {
        try {
            processTokenResult(task, context)
        } catch (e: Throwable) {
            Logger.print(1, e) { "$TAG registerForPush() : " }
            // An exception thrown while passing the token on is logged and treated like a failed
            // fetch, so it also leads to a retry.
            scheduleTokenRegistrationRetry(context)
        }
    }

    private fun processTokenResult(task: Task<String>, context: Context) {
        if (!task.isSuccessful) {
            Logger.print(1, task.exception) {
                "$TAG processTokenRegistrationResult() : Task<InstanceIdResult> failed. "
            }
            scheduleTokenRegistrationRetry(context)
            return
        }

        val token = task.result
        // A null, empty or whitespace-only token counts as a failure and is retried.
        if (!token.isNullOrBlank()) {
            processPushToken(context, token)
        } else {
            scheduleTokenRegistrationRetry(context)
        }
    }

    fun processPushToken(context: Context, pushToken: String) {
        Logger.print { "$TAG processPushToken() : Token: $pushToken" }
        val payload = PushTokenFormatter.format(pushToken)
        t_2.notifyTokenAvailable(payload, PushService.FCM, CardFragment.getRegistrationSource())
        // Only instances with registration enabled get the token, while the notification above is
        // sent once for all of them.
        InstanceRegistry.getAllInstances().values.forEach { instance ->
            if (instance.config.pushConfig.fcmConfig.isRegistrationEnabled) {
                PushBaseHandler.getHandler(instance).processToken(context, payload, "MoE")
            }
        }
    }

    private fun scheduleTokenRegistrationRetry(context: Context) {
        // On an unsupported platform no retry is scheduled, so a failed fetch ends here.
        if (!PlatformCheck.isSupported()) {
            return
        }

        Logger.print { "$TAG scheduleTokenRegistrationRetry() : " }
        // A scheduler that onAppBackground shut down cannot accept tasks, so a new one is created.
        if (scheduler == null || scheduler!!.isShutdown) {
            scheduler = Executors.newScheduledThreadPool(1)
        }

        val runnable = Runnable { retryTokenRegistration(context) }

        // The delay is given in seconds and is taken from all registered instances.
        scheduler?.schedule(runnable, t_2.getTokenRetryInterval(InstanceRegistry.getAllInstances()), TimeUnit.SECONDS)
    }

    private fun retryTokenRegistration(context: Context) {
        Logger.print { "$TAG run() : Will attempt to register for token" }
        registerForPush(context)
    }

    fun onAppBackground(context: Context) {
        try {
            Logger.print { "$TAG onAppBackground() : " }
            if (scheduler != null && !scheduler!!.isShutdown) {
                scheduler?.shutdownNow()
            }
        } catch (e: Throwable) {
            Logger.print(1, e) { "$TAG onAppBackground() : " }
        }
    }
}
