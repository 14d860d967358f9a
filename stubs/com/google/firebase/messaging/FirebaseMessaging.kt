// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: s() is getInstance, v() is getToken.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.UUID

/**
 * Hands out this install's push token, made on the first request and kept after it.
 */
class FirebaseMessaging private constructor() {

    /** This install's token; null until first asked for. */
    @Volatile
    var token: String? = null

    /** Whether the messaging service can be reached; when not, token requests fail. */
    @Volatile
    var isServiceAvailable = true

    /** Asks for this install's token. */
    @Synchronized
    fun v(): Task<String> {
        if (!isServiceAvailable) return Task(null, IOException("SERVICE_NOT_AVAILABLE"))
        val current = token ?: UUID.randomUUID().toString().also { token = it }
        return Task(current, null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        /** The messaging client of this install. */
        fun s(): FirebaseMessaging = instance
    }
}
