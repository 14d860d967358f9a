package sdk

import java.util.concurrent.Executors

/**
 * Runs an instance's background work one task at a time, in the order it was handed in.
 */
class TaskHandler {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }
}
