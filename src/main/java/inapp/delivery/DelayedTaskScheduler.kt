/*
 * Runs each task once after a delay given in seconds, on one shared background thread, so
 * scheduled tasks run one at a time.
 */
package inapp.delivery

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object DelayedTaskScheduler {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun schedule(delayInSeconds: Long, runnable: Runnable): ScheduledFuture<*> {
        return executor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS)
    }
}
