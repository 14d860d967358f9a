/*
 * Drives the card screen under Robolectric against the local data server. Cards are put on the
 * server per category and synced into instance APP1. The activity is then built and settled so
 * that background tasks and the main looper have both drained before any view is read. The tests
 * cover tabs for two categories against one, the empty states, refresh and retry, and the sync
 * made when the screen stops. Shown cards are read by walking the list's view tree for text.
 */
package com.moengage.cards.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cards.CardHelper
import cards.serverCard
import cardsui.R
import com.google.android.material.tabs.TabLayout
import dataserver.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import resources.ViewIds
import sdk.SdkInstance
import sdkconfig.CardConfig
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {
    /**
     * A getter, so each access reads the context TestSdk holds at that moment, after the reset in
     * setUp.
     */
    private val context get() = TestSdk.context
    private lateinit var sdk: SdkInstance

    @Before
    fun setUp() {
        // Reset runs before the server starts and the instance is created, so each test begins
        // with an empty registry.
        TestSdk.reset()
        TestSdk.startServer()
        sdk = TestSdk.instance("APP1")
    }

    /**
     * Puts each (category, id) pair on the server for APP1, then syncs and waits for the
     * instance's tasks, so the cards are stored before any activity starts. Called with no pairs,
     * it still syncs, which picks up cards put on the server directly beforehand.
     */
    private fun syncCards(vararg cards: Pair<String, String>) {
        cards.forEach { (category, id) -> DataServer.putCard("APP1", category, serverCard(id)) }
        CardHelper.syncCards(context, "APP1")
        TestSdk.awaitTasks(sdk)
    }

    /**
     * Passes the app id as an extra, or no extra at all when appId is null, then settles so the
     * activity's loading work has finished before the controller is returned.
     */
    private fun start(appId: String? = "APP1"): ActivityController<CardActivity> {
        val intent = Intent(context, CardActivity::class.java)
        if (appId != null) intent.putExtra("moe_app_id", appId)
        return Robolectric.buildActivity(CardActivity::class.java, intent).setup().also { settle() }
    }

    /**
     * Main looper, then SDK tasks, then main looper again: work started on the main thread runs as
     * tasks whose results come back to the main thread, and one pass of each would miss them.
     */
    private fun settle() {
        TestSdk.idleMain()
        TestSdk.awaitTasks(sdk)
        TestSdk.idleMain()
    }

    /**
     * Collects text depth-first from every TextView under the view, in child order, so a list
     * yields its cards top to bottom; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * For example, two Offers cards give ["Text of c1", "Text of c3"].
     */
    private fun shown(activity: CardActivity) = texts(activity.findViewById<RecyclerView>(R.id.cards_list))

    @Test
    fun twoCategoriesShowTabsAndTheSelectedCategorysCards() {
        // c1 and c3 share Offers, so Offers becomes the first tab with two cards and News the
        // second with one.
        syncCards("Offers" to "c1", "News" to "c2", "Offers" to "c3")
        val activity = start().get()
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(activity.supportFragmentManager.findFragmentById(ViewIds.cardFragmentContainer) is CardFragment)
        val tabs = activity.findViewById<TabLayout>(ViewIds.tabLayout)
        // Visibility, tab count and selected position are compared as one list: visible, 2 tabs,
        // first tab selected.
        assertEquals(listOf(View.VISIBLE, 2, 0), listOf(tabs.visibility, tabs.tabCount, tabs.selectedTabPosition))
        assertEquals(listOf("Text of c1", "Text of c3"), shown(activity))
        // The TabLayout's first child is its tab strip. Each tab view's minimum width is half the
        // screen width, for example 540 px on a 1080-px-wide display, so the two tabs span it.
        val strip = tabs.getChildAt(0) as ViewGroup
        assertEquals(activity.resources.displayMetrics.widthPixels / 2, strip.getChildAt(1).minimumWidth)

        // Selecting the second tab loads its category, which needs a settle before only the News
        // card shows.
        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals(listOf("Text of c2"), shown(activity))
    }

    @Test
    fun oneCategoryHasNoTabsNoneShowsTheEmptyViewAndAnUnknownAppFails() {
        syncCards("Offers" to "c1")
        // With no app id extra, the screen still shows APP1's card, because APP1 is the default
        // instance as the first one registered.
        val activity = start(appId = null).get()
        // A single category hides the tab bar entirely.
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.tabLayout).visibility)
        assertEquals(listOf("Text of c1"), shown(activity))

        // APP2 is registered but has no cards, so the empty-state view shows and the category
        // container is gone.
        TestSdk.instance("APP2")
        val empty = start("APP2").get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(ViewIds.emptyStateView).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(ViewIds.categoryContainer).visibility)

        // An app id with no registered instance makes activity setup throw, and start lets the
        // exception through.
        val failure = assertThrows(IllegalStateException::class.java) { start("UNKNOWN") }
        assertEquals("SDK not initialised with given App-id", failure.message)
    }

    @Test
    fun aCategoryWithoutShowableCardsShowsTheConfiguredImage() {
        // The card config carries the drawable to show when a category has nothing showable.
        sdk.config.cardConfig = CardConfig(true, android.R.drawable.ic_delete)
        // An expires_at of 1 lies in the past, so the card is synced but cannot be shown, and
        // category Old has nothing to display.
        DataServer.putCard("APP1", "Old", serverCard("c1").put("expires_at", 1))
        // No pairs are given: this only syncs the card put on the server just above.
        syncCards()
        val activity = start().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cards_list).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state_container).visibility)
        val image = activity.findViewById<ImageView>(R.id.empty_state_image)
        // The shadow records which resource the image's drawable was created from.
        assertEquals(android.R.drawable.ic_delete, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun refreshReloadsOnUpdatesAndAlwaysStopsTheSpinner() {
        syncCards("Offers" to "c1")
        val activity = start().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // mListener field to trigger a refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // The spinner is set by hand so the check below shows the refresh turned it off even
        // though nothing changed on the server.
        swipe.isRefreshing = true
        listener.onRefresh()
        settle()
        assertEquals(false, swipe.isRefreshing)

        // c2 now exists only on the server, so this refresh must fetch it and show both cards in
        // order.
        DataServer.putCard("APP1", "Offers", serverCard("c2"))
        swipe.isRefreshing = true
        listener.onRefresh()
        settle()
        assertEquals(false, swipe.isRefreshing)
        assertEquals(listOf("Text of c1", "Text of c2"), shown(activity))
    }

    @Test
    fun anUpdateNoticeShowsRetryAndStoppingTheScreenSyncs() {
        syncCards("Offers" to "c1")
        val controller = start()
        val activity = controller.get()
        DataServer.putCard("APP1", "Offers", serverCard("c2"))
        // Opening the inbox with an empty callback triggers a sync that finds c2. The open screen
        // reacts by showing the retry button.
        CardHelper.openInbox(context, "APP1") { }
        settle()
        val retry = activity.findViewById<View>(R.id.retry_button)
        assertEquals(View.VISIBLE, retry.visibility)
        // Clicking retry hides the button and reloads the list with the new card.
        retry.performClick()
        settle()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(listOf("Text of c1", "Text of c2"), shown(activity))

        // The received log is cleared first, so a GET found afterwards can only come from pausing
        // and stopping the screen.
        DataServer.received.clear()
        controller.pause().stop()
        TestSdk.awaitTasks(sdk)
        assertTrue("GET /v1/cards" in DataServer.received)
    }
}
