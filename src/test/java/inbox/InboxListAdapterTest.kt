/*
 * Tests InboxListAdapter by giving it a small InboxItemAdapter that renders each message into a
 * TextView, so each row can be read back as a string after a forced measure and layout. The test
 * stores three messages and binds them. It checks that view types and stable ids come from the
 * item adapter, then replaces the list with a shorter one and clicks a message. A click must open
 * the message's link as an ACTION_VIEW intent, mark the message clicked in InboxStore and store a
 * MOE_INBOX_MESSAGE_CLICKED event. The row text changes only once notifyItemChanged rebinds it.
 */
package inbox

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import inboxmodel.InboxMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.storage.InstanceDatabase
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class InboxListAdapterTest {
    private class Row(view: View) : InboxViewHolder(view)

    /** Shows each message as "campaign type clicked", with view type 1 for odd positions. */
    private class Rows : InboxItemAdapter() {
        /**
         * The view type is kept as the view's tag so that bindViewHolder can print it, which makes
         * a wrong type from getItemViewType show up in the row text.
         */
        override fun createViewHolder(viewGroup: ViewGroup, viewType: Int): InboxViewHolder =
            Row(TextView(viewGroup.context).apply { tag = viewType })

        override fun bindViewHolder(holder: InboxViewHolder, position: Int, inboxMessage: InboxMessage, inboxListAdapter: InboxListAdapter) {
            (holder.itemView as TextView).text = "${inboxMessage.campaignId} ${holder.itemView.tag} ${inboxMessage.isClicked}"
        }

        /**
         * Position 1 gives id 101, which differs from the position itself, so the assertion shows
         * the adapter really forwards getItemId when stable ids are on.
         */
        override fun getItemId(position: Int): Long = 100L + position

        /**
         * Even positions get type 0 and odd positions get type 1, so a message's type depends on
         * where it currently sits, not on the message.
         */
        override fun getItemViewType(position: Int, inboxMessage: InboxMessage): Int = position % 2
    }

    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestSdk.reset()
        list = RecyclerView(TestSdk.context).apply {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, changed rows are swapped at once, and the next layout shows
            // the new binding without waiting for an animation.
            itemAnimator = null
        }
    }

    /**
     * Measures and lays the list out at 500 by 2000 pixels, which is tall enough for every row,
     * then returns the text of each attached child in order.
     */
    private fun rows(): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 2000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun bindsRowsAndHandlesAClick() {
        val sdkInstance = TestSdk.instance("APP1")
        listOf("c1", "c2", "c3").forEach { InboxStore.addMessage(TestSdk.context, sdkInstance, it, "app://inbox/$it", "{}") }
        val messages = InboxStore.getMessages(TestSdk.context, sdkInstance)
        // Stable ids are switched on before the adapter is attached, because RecyclerView refuses
        // that change once it has observers on the adapter.
        val adapter = InboxListAdapter(TestSdk.context, sdkInstance, Rows()).apply { setHasStableIds(true) }
        adapter.setInboxList(messages)
        list.adapter = adapter
        assertEquals(listOf("c1 0 false", "c2 1 false", "c3 0 false"), rows())
        assertEquals(101L, list.findViewHolderForAdapterPosition(1)!!.itemId)

        // subList(1, 3) drops c1, so c2 moves to position 0 and c3 to position 1, and their view
        // types flip to 0 and 1.
        adapter.setInboxList(messages.subList(1, 3))
        assertEquals(listOf("c2 0 false", "c3 1 false"), rows())

        // The click passes position 1 together with the message c3, which is the same object the
        // adapter now holds at that position.
        adapter.onItemClicked(1, messages[2])
        // Robolectric's shadow of the application records the intent that the click started.
        val opened = shadowOf(TestSdk.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("app://inbox/c3", opened.dataString)
        assertEquals(listOf(false, false, true), InboxStore.getMessages(TestSdk.context, sdkInstance).map { it.isClicked })
        // Only the first stored event row is read, and it must be the click event for c3.
        InstanceDatabase.get(TestSdk.context, sdkInstance).query("events", null, null, null, null, null, null).use {
            it.moveToFirst()
            assertEquals("MOE_INBOX_MESSAGE_CLICKED", it.getString(it.getColumnIndexOrThrow("name")))
            assertEquals("c3", JSONObject(it.getString(it.getColumnIndexOrThrow("attributes"))).getString("campaign_id"))
        }
        // Without a rebind, the row still shows false, even though the store already says the
        // message was clicked.
        assertEquals(listOf("c2 0 false", "c3 1 false"), rows())
        adapter.notifyItemChanged(1)
        assertEquals(listOf("c2 0 false", "c3 1 true"), rows())
    }
}
