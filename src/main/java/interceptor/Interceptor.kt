/*
 * A single-method fun interface, so a lambda can serve as an interceptor.
 */
package interceptor

import network.Request

/**
 * Sees a request before it is sent and returns the request to send instead.
 */
fun interface Interceptor {
    fun intercept(request: Request): Request
}
