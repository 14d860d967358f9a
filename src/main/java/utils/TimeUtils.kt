/*
 * Reads the clock in three forms. currentTimestamp builds a new formatter on each call, so threads
 * never share one. currentSeconds truncates, so 12999 ms gives 12.
 */
package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The current time in the forms the SDK stores and sends.
 */
object TimeUtils {
    fun currentMillis(): Long = System.currentTimeMillis()

    /** The current time as ISO-8601 UTC text, e.g. 2024-05-01T10:15:30.000Z. */
    fun currentTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    /** The current time in whole seconds. */
    fun currentSeconds(): Long = currentMillis() / 1000
}

/** The current epoch time in milliseconds. */
fun currentTimeMillis(): Long = System.currentTimeMillis()
