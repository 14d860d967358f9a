/*
 * Messages are lambdas, so the text is built only when a line is written. A lambda that throws is
 * logged as a failure text instead of throwing to the caller.
 */
package logging

import android.util.Log

/**
 * Writes log lines to Logcat: 1 error, 2 warning, 3 info, 4 debug, 5 verbose. An instance drops the
 * lines above its level; the companion logs for code that has no instance.
 */
class Logger(private val tag: String, private val logLevel: Int) {

    fun log(level: Int = 3, throwable: Throwable? = null, message: () -> String) {
        // With logLevel 3, a level-4 debug line is dropped and a level-2 warning is written.
        if (level <= logLevel) write(tag, level, throwable, message)
    }

    companion object {
        private const val TAG = "MoEngage"

        /**
         * Writes under the fixed TAG without any level filter.
         */
        fun print(level: Int = 3, throwable: Throwable? = null, message: () -> String) {
            write(TAG, level, throwable, message)
        }

        private fun write(tag: String, level: Int, throwable: Throwable?, message: () -> String) {
            val text = try {
                message()
            } catch (t: Throwable) {
                "log message failed: $t"
            }
            // Levels outside 1 to 4, including 0 and negatives, map to verbose.
            val priority = when (level) {
                1 -> Log.ERROR
                2 -> Log.WARN
                3 -> Log.INFO
                4 -> Log.DEBUG
                else -> Log.VERBOSE
            }
            // A throwable's stack trace is appended on a new line after the message.
            Log.println(priority, tag, if (throwable == null) text else text + "\n" + Log.getStackTraceString(throwable))
        }
    }
}
