package recycler

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cards.model.Card

/**
 * Makes and fills the rows of a cards list.
 */
abstract class CardAdapter {
    /** A new row of the list. */
    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /** Shows [card] in [holder]. */
    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, card: Card)
}
