package utils

/**
 * The current time in the forms the SDK stores and sends.
 */
object TimeUtils {
    fun currentMillis(): Long = System.currentTimeMillis()
}

/** The current epoch time in milliseconds. */
fun currentTimeMillis(): Long = System.currentTimeMillis()
