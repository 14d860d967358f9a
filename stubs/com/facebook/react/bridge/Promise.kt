// Stand-in for React Native's Promise: the JS promise a native method settles; it keeps what it was given.
package com.facebook.react.bridge

/**
 * A JS promise handed to a native method: resolved with a value or rejected with a code and message.
 */
class Promise {
    /** Whether resolve or reject was called. */
    @Volatile
    var isSettled = false
        private set

    /** The value it was resolved with. */
    @Volatile
    var value: Any? = null
        private set

    /** The code it was rejected with, null unless rejected. */
    @Volatile
    var errorCode: String? = null
        private set

    /** The message it was rejected with. */
    @Volatile
    var errorMessage: String? = null
        private set

    /** Resolves the promise with [value]. */
    fun resolve(value: Any?) {
        // A later call overwrites the result here, whereas React Native's PromiseImpl ignores
        // calls after the first.
        this.value = value
        isSettled = true
    }

    /** Rejects the promise with [code] and [message]. */
    fun reject(code: String, message: String?) {
        errorCode = code
        errorMessage = message
        isSettled = true
    }

    /** Rejects the promise with [code] and the message of [throwable]. */
    fun reject(code: String, throwable: Throwable) = reject(code, throwable.message)
}
