package pushhelper

import com.moengage.pushbase.internal.t_2
import pushlisteners.PushMessageListener
import pushlisteners.PushTokenListener
import java.util.concurrent.ConcurrentHashMap

/**
 * The push module's side for the plugin: each app's message listener and the token listeners.
 */
object PushHelper {
    private val messageListeners = ConcurrentHashMap<String, PushMessageListener>()

    /** This helper. */
    fun getInstance() = this

    /** Sets the listener that hears the clicked push messages of the app [appId]. */
    fun setMessageListener(listener: PushMessageListener, appId: String) {
        messageListeners[appId] = listener
    }

    /** Adds a listener that hears every push token the push module is handed. */
    fun addTokenListener(listener: PushTokenListener) = t_2.addTokenListener(listener)

    /** Hands the data of a clicked push message of the app [appId] to its message listener. */
    fun onNotificationClick(appId: String, payload: Map<String, Any?>) {
        messageListeners[appId]?.onNotificationClick(payload)
    }
}
