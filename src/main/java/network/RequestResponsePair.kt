/*
 * Pairs a built Request with its Response, which defaults to null when none is given.
 */
package network

internal class RequestResponsePair(
    internal val request: Request,
    internal val response: Response? = null
)
