/*
 * Adapts a list of inbox messages to a RecyclerView, handing view holder creation, binding, view
 * types and item ids to the injected InboxItemAdapter. setInboxList swaps the whole list and
 * redraws every row. onItemClicked sends a tapped message to a MessageClickHandler and then flags
 * it as clicked.
 */
package inbox

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import clickhandling.MessageClickHandler
import inboxmodel.InboxMessage
import logging.Logger
import sdk.SdkInstance

class InboxListAdapter(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val inboxAdapter: InboxItemAdapter
) : RecyclerView.Adapter<InboxViewHolder>() {
    
    private val tag: String = "InboxUi_3.2.1_InboxListAdapter"

    /**
     * Starts empty, so getItemCount returns 0 until setInboxList supplies data.
     */
    private var inboxMessages: List<InboxMessage> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InboxViewHolder {
        return inboxAdapter.createViewHolder(viewGroup, viewType)
    }

    override fun onBindViewHolder(holder: InboxViewHolder, position: Int) {
        // Passes this adapter to the item adapter along with the message at the bound position.
        inboxAdapter.bindViewHolder(holder, position, inboxMessages[position], this)
    }

    fun onItemClicked(position: Int, inboxMessage: InboxMessage) {
        Logger.print { "$tag onItemClicked() : $inboxMessage" }
        // Handle the message click
        val messageClickHandler = MessageClickHandler(sdkInstance)
        messageClickHandler.handleClick(context, inboxMessage)
        // The flag is set on the message object in the current list after the click is handled,
        // and no notify call follows, so the row is not rebound here.
        inboxMessages[position].isClicked = true
    }

    fun setInboxList(inboxMessages: List<InboxMessage>) {
        Logger.print { "$tag setInboxList() : ${inboxMessages.size}" }
        this.inboxMessages = inboxMessages
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return inboxMessages.size
    }

    override fun getItemId(position: Int): Long {
        return inboxAdapter.getItemId(position)
    }

    override fun getItemViewType(position: Int): Int {
        return inboxAdapter.getItemViewType(position, inboxMessages[position])
    }
}
