package network

/**
 * The HTTP method of a [Request].
 */
enum class RequestType {
    GET, POST, PUT, DELETE
}
