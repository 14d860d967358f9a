package network

/**
 * What the server answered: the HTTP status code and the body text.
 */
class Response(val statusCode: Int, val body: String) {
    val isSuccessful: Boolean get() = statusCode in 200..299
}
