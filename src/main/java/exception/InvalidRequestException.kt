package exception

/**
 * Thrown when a request is built with parts that do not go together.
 */
class InvalidRequestException(message: String) : Exception(message)
