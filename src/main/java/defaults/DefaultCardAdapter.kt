/*
 * Works as a RecyclerView adapter. Each row is a vertical LinearLayout; binding empties it and
 * adds one TextView per text widget, taken from all of the card's containers in order.
 */
package defaults

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cards.model.Card
import cards.types.WidgetType
import recycler.CardAdapter
import sdk.SdkInstance

/**
 * The rows the cards list has when the app gives no adapter: one per card, with a line for each of
 * its text widgets.
 */
class DefaultCardAdapter(private val activity: FragmentActivity, private val sdkInstance: SdkInstance) : CardAdapter() {
    /**
     * Prefix of the bind log line.
     */
    private val tag = "CardsUI_2.4.2_DefaultCardAdapter"

    /** A card's row: its lines one under another. */
    class CardViewHolder(val lines: LinearLayout) : RecyclerView.ViewHolder(lines)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        CardViewHolder(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            /**
             * Full width; the height follows the lines.
             */
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, card: Card) {
        sdkInstance.logger.log { "$tag onBindViewHolder() : ${card.id}" }
        // The cast holds because every holder comes from onCreateViewHolder above.
        val lines = (holder as CardViewHolder).lines
        // Recycled rows still hold the previous card's lines, so they are cleared before new ones
        // are added.
        lines.removeAllViews()
        // Containers keep their order and so do widgets within them; non-text widgets are skipped,
        // and a card with none gets an empty row.
        card.campaign.template.containers.flatMap { it.widgets }.filter { it.type == WidgetType.TEXT }
            .forEach { widget -> lines.addView(TextView(activity).apply { text = widget.content }) }
    }
}
