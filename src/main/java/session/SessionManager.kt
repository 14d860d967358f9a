/*
 * Keeps one random UUID session id per app id in memory, guarded by synchronized methods. Nothing
 * is persisted, so a new process starts new sessions.
 */
package session

import sdk.SdkInstance

/**
 * The user session each instance is in, by app id.
 */
object SessionManager {
    private val sessions = HashMap<String, String>()

    /** The instance's current session id, started on first use. */
    @Synchronized
    fun getSessionId(sdkInstance: SdkInstance): String =
        sessions.getOrPut(sdkInstance.instanceMeta.appId) { java.util.UUID.randomUUID().toString() }

    /** Ends the instance's session; the next use starts a new one. */
    @Synchronized
    fun clearSession(sdkInstance: SdkInstance) {
        // Only the map entry is removed; the next getSessionId call generates a fresh UUID.
        sessions.remove(sdkInstance.instanceMeta.appId)
    }
}
