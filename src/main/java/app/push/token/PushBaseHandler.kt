/*
 * Keeps an SDK instance's push token in that instance's preferences, overwriting the previous
 * token.
 */
package app.push.token

import android.content.Context
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * An instance's push side: keeps the instance's push token.
 */
class PushBaseHandler private constructor(private val sdkInstance: SdkInstance) {

    /** Keeps [token] as the instance's push token, replacing the one it had. */
    fun processToken(context: Context, token: String, source: String) {
        // apply writes in the background, so a read right after sees the new token in memory.
        preferences(context, sdkInstance).edit().putString(TOKEN_KEY, token).apply()
        sdkInstance.logger.log { "PushBaseHandler processToken() : token kept, registered by $source" }
    }

    /**
     * Each getHandler call makes a new handler; the token lives only in preferences, so handlers
     * share it.
     */
    companion object {
        internal const val TOKEN_KEY = "push_token"

        /** The push handler of [sdkInstance]. */
        fun getHandler(sdkInstance: SdkInstance) = PushBaseHandler(sdkInstance)
    }
}
