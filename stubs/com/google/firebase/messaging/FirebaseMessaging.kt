// Stand-in for Firebase Cloud Messaging's FirebaseMessaging.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

/**
 * Hands out this install's push token, made on the first request and kept after it.
 */
class FirebaseMessaging private constructor() {

    /** This install's token; null until first asked for. */
    @Volatile
    var installToken: String? = null

    /** Whether the messaging service can be reached; when not, token requests fail. */
    @Volatile
    var isServiceAvailable = true

    /** Asks for this install's token. */
    val token: Task<String>
        @Synchronized get() {
            if (!isServiceAvailable) return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
            // Real FCM tokens are issued by the messaging service; here a random UUID is made
            // locally and kept.
            val current = installToken ?: UUID.randomUUID().toString().also { installToken = it }
            return Tasks.forResult(current)
        }

    companion object {
        private val instance = FirebaseMessaging()

        /** The messaging client of this install. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
