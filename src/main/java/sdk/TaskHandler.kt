/*
 * Wraps one single-thread executor, so the work passed to execute runs one task at a time in
 * arrival order. submit chooses between running a job inline and queueing it.
 */
package sdk

import java.util.concurrent.Executors
import jobs.ProcessJob

/**
 * Runs an instance's background work one task at a time, in the order it was handed in.
 */
class TaskHandler {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    /** Runs the job: a synchronous one now, on this thread; any other in turn with the rest. */
    fun submit(job: ProcessJob) {
        // A synchronous job runs at once on the caller's thread, even ahead of queued work that is
        // still waiting.
        if (job.isSynchronous) job.block() else execute(job.block)
    }
}
