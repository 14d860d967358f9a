/*
 * Handles a tap on an inbox message in three steps. It opens the message's action URI with an
 * ACTION_VIEW intent, records the click in InboxStore, then tracks a click event with the campaign
 * id under the instance's app id.
 */
package clickhandling

import android.content.Context
import android.content.Intent
import android.net.Uri
import inbox.InboxStore
import inboxmodel.InboxMessage
import sdk.SdkInstance
import sdk.analytics.Analytics
import sdk.properties.EventAttributes

/**
 * Handles a click on an inbox message of an SDK instance.
 */
class MessageClickHandler(private val sdkInstance: SdkInstance) {
    private val tag = "InboxUi_3.2.1_MessageClickHandler"

    /** Opens the message's action, stores the message as clicked and tracks the click. */
    fun handleClick(context: Context, inboxMessage: InboxMessage) {
        sdkInstance.logger.log { "$tag handleClick() : ${inboxMessage.id}" }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(inboxMessage.action))
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context. If no
        // activity handles the URI, startActivity throws, and the click is then neither stored nor
        // tracked.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        InboxStore.markClicked(context, sdkInstance, inboxMessage.id)
        val attributes = EventAttributes().addAttribute("campaign_id", inboxMessage.campaignId)
        Analytics.trackEvent(context, "MOE_INBOX_MESSAGE_CLICKED", attributes, sdkInstance.instanceMeta.appId)
    }
}
