package recycler

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cards.model.Card

/**
 * The cards list's adapter: holds the cards and has [cardAdapter] make and fill their rows.
 */
class CardRecyclerAdapter(context: Context, private val cardAdapter: CardAdapter) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var cards: MutableList<Card> = mutableListOf()

    /** Shows [cards] in place of the cards shown so far. */
    fun setCards(cards: MutableList<Card>) {
        this.cards = cards
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = cardAdapter.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        cardAdapter.onBindViewHolder(holder, cards[position])

    override fun getItemCount() = cards.size
}
