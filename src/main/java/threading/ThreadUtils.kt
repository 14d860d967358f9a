/*
 * Holds one cached thread pool for the process, which adds threads as needed and reuses idle ones.
 * Its tasks run concurrently with no ordering, unlike an instance's TaskHandler.
 */
package threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The shared background executor and the main thread's handler.
 */
object ThreadUtils {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun executor(): ExecutorService = executor

    /**
     * Builds a new Handler on the main looper for each call; work posted to it runs on the main
     * thread.
     */
    fun mainHandler(): Handler = Handler(Looper.getMainLooper())

    /** The same handlers, for callers that reach them through ThreadAccessor. */
    object ThreadAccessor {
        /** The main thread's handler. */
        fun mainThreadHandler(): Handler = mainHandler()
    }
}
