package utils

/**
 * The current time in the forms the SDK stores and sends.
 */
object TimeUtils {
    fun currentMillis(): Long = System.currentTimeMillis()

    /** The current time in whole seconds. */
    fun currentSeconds(): Long = currentMillis() / 1000
}
