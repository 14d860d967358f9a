/*
 * Wraps one non-null Response in an internal holder object.
 */
package network

internal class ResponseHolder(internal val response: Response)
