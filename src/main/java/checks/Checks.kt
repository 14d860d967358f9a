/*
 * Guard helpers that throw exceptions without messages when a condition fails; they can be called
 * statically from Java.
 */
package checks

/**
 * Preconditions that throw when a caller breaks them.
 */
object Checks {
    /** Returns [value], or throws NullPointerException when it is null. */
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()

    /** Throws IllegalStateException when [state] is false. */
    @JvmStatic
    fun checkState(state: Boolean) {
        if (!state) throw IllegalStateException()
    }
}
