package encoders

/**
 * Writes an object as text.
 */
fun interface DataEncoder {
    /** Returns [value] as text; throws IllegalArgumentException for a type it cannot write. */
    fun encode(value: Any): String
}
