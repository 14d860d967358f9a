/*
 * Base holder type that InboxListAdapter creates and binds through InboxItemAdapter.
 */
package inbox

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class InboxViewHolder(view: View) : RecyclerView.ViewHolder(view)
