package pushhelper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.moengage.core.internal.push.PushManager
import com.moengage.pushbase.internal.t_2
import com.prinovan.consumer.R
import inbox.InboxStore
import org.json.JSONObject
import push.PushService
import pushlisteners.PushMessageListener
import pushlisteners.PushTokenListener
import sdk.SdkInstance
import utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The push module's side for the plugin: each app's message listener and the token listeners, and
 * the received messages it shows.
 */
object PushHelper {
    private const val CHANNEL_ID = "push_default"
    private const val NOTIFICATION_ID = 1
    private const val EXTRA_APP_ID = "push_app_id"
    private const val EXTRA_PAYLOAD = "push_payload"

    private val messageListeners = ConcurrentHashMap<String, PushMessageListener>()

    /** This helper. */
    fun getInstance() = this

    /** Sets the listener that hears the clicked push messages of the app [appId]. */
    fun setMessageListener(listener: PushMessageListener, appId: String) {
        messageListeners[appId] = listener
    }

    /** Adds a listener that hears each push token the push module is handed from a service without a module of its own. */
    fun addTokenListener(listener: PushTokenListener) = t_2.addTokenListener { token, service ->
        if (!(if (service == PushService.FCM) PushManager.hasFirebaseModule() else PushManager.hasPushKitModule())) listener(token, service)
    }

    /** Hands the data of a clicked push message of the app [appId] to its message listener. */
    fun onNotificationClick(appId: String, payload: Map<String, Any?>) {
        messageListeners[appId]?.onNotificationClick(payload)
    }

    /**
     * Hands the push message that a tapped notification opened the app with in [intent], if any, to its
     * app's message listener, once: it is removed from the intent.
     */
    fun onNotificationClick(intent: Intent?) {
        val payload = intent?.getStringExtra(EXTRA_PAYLOAD) ?: return
        intent.removeExtra(EXTRA_PAYLOAD)
        onNotificationClick(intent.getStringExtra(EXTRA_APP_ID)!!, JsonUtils.toMap(JSONObject(payload)))
    }

    /** Creates the channel the push notifications are posted in (Android 8 and up). */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Shows the received push message [payload] of [sdkInstance] as a notification with its title and
     * message, as the instance's notification settings say, that opens the app when tapped, and keeps it in the inbox.
     */
    fun handlePushPayload(context: Context, sdkInstance: SdkInstance, payload: JSONObject) {
        createNotificationChannel(context)
        val settings = sdkInstance.config.notificationSettings
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(payload.optString("gcm_title"))
            .setContentText(payload.optString("gcm_message"))
            .setSmallIcon(settings?.smallIcon ?: context.applicationInfo.icon)
            .setAutoCancel(true)
        if (settings != null) {
            builder.setColor(ContextCompat.getColor(context, settings.notificationColor))
            if (settings.isLargeIconShown) builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, settings.largeIcon))
        }
        // Without multiple notifications, each message replaces the one shown before.
        val id = if (settings?.isMultipleNotificationsEnabled == true) System.currentTimeMillis().toInt() else NOTIFICATION_ID
        // A tap opens the app's launch activity with the message, or hands it to the launch activity
        // already on top as its new intent; the SDK's activity callbacks hand it on.
        val tap = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_APP_ID, sdkInstance.instanceMeta.appId).putExtra(EXTRA_PAYLOAD, payload.toString())
        builder.setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        context.getSystemService(NotificationManager::class.java).notify(id, builder.build())
        InboxStore.addMessage(context, sdkInstance, payload.optString("gcm_campaign_id"), payload.optString("gcm_action"), payload.toString())
    }
}
