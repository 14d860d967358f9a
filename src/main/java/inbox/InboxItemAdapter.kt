package inbox

import android.view.ViewGroup
import inboxmodel.InboxMessage

/**
 * The app's row adapter that InboxListAdapter hands the creating and binding of its rows to.
 */
abstract class InboxItemAdapter {
    /** Creates the row holder for [viewType]. */
    abstract fun createViewHolder(viewGroup: ViewGroup, viewType: Int): InboxViewHolder

    /** Shows [inboxMessage] in [holder]; the row's click goes to [inboxListAdapter]'s onItemClicked. */
    abstract fun bindViewHolder(
        holder: InboxViewHolder,
        position: Int,
        inboxMessage: InboxMessage,
        inboxListAdapter: InboxListAdapter
    )

    /** The stable id of the row at [position]. */
    abstract fun getItemId(position: Int): Long

    /** The view type of the row showing [inboxMessage]. */
    abstract fun getItemViewType(position: Int, inboxMessage: InboxMessage): Int
}
