// Stand-in for Google Play services' Task: q() is isSuccessful, l() getException, m() getResult.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * Hears that a [Task] is complete.
 */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/**
 * The outcome of an asynchronous call: its result, or the exception it failed with. It is complete
 * when made; its listeners run on the main thread.
 */
class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {

    /** Runs [listener] with this task on the main thread. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    /** Whether the call succeeded. */
    fun q(): Boolean = exception == null

    /** The exception the call failed with, null when it succeeded. */
    fun l(): Exception? = exception

    /** The call's result. */
    fun m(): T? = result
}
