package errors

/**
 * Thrown when the SDK cannot give what was asked of it.
 */
class SdkException(message: String) : Exception(message)
