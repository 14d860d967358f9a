/*
 * A screen fragment that shows the cards of a single named category in a swipe-to-refresh list,
 * with an empty-state view and a retry button. newInstance stores the app id and category name as
 * arguments. onCreate uses them to resolve the SDK instance and build the view model, and
 * onCreateView and onViewCreated wire the views and subscribe to the model's messages. Between
 * onStart and onStop the fragment loads the category and listens for update notifications. Results
 * flow through onMessage into updateUi, which the isActive flag gates. An update notification
 * shows a retry button, and clicking it reloads the category.
 */
package com.moengage.cards.ui

import sdk.SdkInstance
import cards.model.Card
import cards.CardCategory
import cardsui.CardViewModel
import cardsui.CardViewModelFactory
import cardsui.R
import recycler.CardRecyclerAdapter
import defaults.DefaultCardAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import registry.InstanceRegistry
import logging.Logger
import threading.ThreadUtils
import cards.CardsModule
import cards.CardUpdateHelper

class CategoryFragment : Fragment() {
    private lateinit var sdkInstance: SdkInstance

    /**
     * Computed on each read so it picks up categoryName once onCreate sets it; onAttach logs
     * before that, with an empty suffix.
     */
    private val logTag: String
        get() = "CardsUI_2.4.2_CategoryFragment_$categoryName"

    // True between onStart() and onStop(); UI updates are skipped otherwise.
    private var isActive = false

    private var refreshLayout: SwipeRefreshLayout? = null

    private var recyclerView: RecyclerView? = null

    private var emptyIndicator: LinearLayout? = null

    private var emptyImage: ImageView? = null

    private var retryButton: Button? = null

    private var cardAdapter: CardRecyclerAdapter? = null

    /**
     * Stays empty until onCreate reads the argument, and onCreate rejects blank values.
     */
    private var categoryName: String = ""

    private lateinit var viewModel: CardViewModel

    /**
     * Kept as one field so the same observer instance is registered with the message LiveData; it
     * forwards each value to onMessage.
     */
    private val messageObserver = Observer<CardCategory> { value ->
        onMessage(value)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.print { "$logTag onAttach() : " }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty app id falls back to the default instance, and a null result from
        // either lookup throws IllegalStateException with the given message.
        val appId = arguments?.getString("moe_app_id")
        sdkInstance = when {
            !appId.isNullOrEmpty() -> checkNotNull(
                InstanceRegistry.getInstance(appId)
            ) {
                "SDK not initialised with given App-id"
            }
            else -> checkNotNull(InstanceRegistry.getDefaultInstance()) {
                "Either pass instance Id or initialise default Instance"
            }
        }
        sdkInstance.logger.log { "$logTag onCreate() : " }
        categoryName = arguments?.getString("category_name") ?: ""
        // Throws IllegalStateException when the argument is absent, empty or whitespace only, so
        // no later method works with a nameless category.
        check(categoryName.isNotBlank()) { "Cannot inflate fragment without category name." }
        // A provider scoped to this fragment returns the same CardViewModel across configuration
        // changes; the factory and its repository are used only when none exists yet.
        viewModel = ViewModelProvider(
            this,
            CardViewModelFactory(
                CardsModule.createRepository(requireContext(), sdkInstance)
            )
        )[CardViewModel::class.java]
    }

    override fun onStart() {
        super.onStart()
        Logger.print { "$logTag onStart() : " }
        this.isActive = true
        // The listener is keyed by instance id, and onStop unregisters with the same id, so each
        // start is paired with one stop.
        CardUpdateHelper.registerUpdateListener(sdkInstance.instanceMeta.instanceId) { onUpdateAvailable() }
        // Loading on every start refreshes the list whenever the fragment returns to the
        // foreground.
        viewModel.load(categoryName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the subscription to viewLifecycleOwner ends it when the view is destroyed, not
        // when the fragment is.
        viewModel.messages.observe(viewLifecycleOwner, messageObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        sdkInstance.logger.log { "$logTag onCreateView() : " }
        val contentView = inflater.inflate(R.layout.fragment_category, container, false)
        initViews(contentView)
        return contentView
    }

    private fun initViews(contentView: View) {
        refreshLayout = contentView.findViewById(R.id.swipe_refresh_layout)
        refreshLayout?.setOnRefreshListener { onRefresh() }

        // Config can disable the pull gesture; the refresh listener is still attached but cannot
        // fire while the layout is disabled.
        refreshLayout?.isEnabled = sdkInstance.config.cardConfig.isSwipeToRefreshEnabled

        recyclerView = contentView.findViewById(R.id.cards_list)
        emptyIndicator = contentView.findViewById(R.id.empty_state_container)
        emptyImage = contentView.findViewById(R.id.empty_state_image)
        retryButton = contentView.findViewById(R.id.retry_button)
        // A host-supplied adapter from the controller takes priority, and the default one is built
        // only when the controller returns null.
        val adapter =
            CardsModule.getController(sdkInstance).getAdapter() ?: DefaultCardAdapter(
                requireActivity(),
                sdkInstance
            )
        cardAdapter = CardRecyclerAdapter(requireContext(), adapter)
        recyclerView?.adapter = cardAdapter
    }

    private fun onRefresh() {
        sdkInstance.logger.log { "$logTag initViews() : Refresh Requested" }
        // refresh() yields a LiveData of whether newer data exists, and each emitted value goes to
        // hasUpdatesObserver.
        viewModel.refresh().observe(viewLifecycleOwner) {
            hasUpdatesObserver(it)
        }
    }

    private fun hasUpdatesObserver(hasUpdates: Boolean?) {
        // The spinner is hidden through the main-thread handler so the view change always runs on
        // the UI thread.
        ThreadUtils.ThreadAccessor.mainThreadHandler().post { this.hideRefreshing() }
        sdkInstance.logger.log {
            "$logTag onChanged() hasUpdates: $hasUpdates"
        }
        // A true value triggers load, whose cards arrive later through messageObserver rather than
        // here.
        if (hasUpdates!!) {
            viewModel.load(categoryName)
        }
    }

    private fun hideRefreshing() {
        refreshLayout?.isRefreshing = false
    }

    override fun onStop() {
        super.onStop()
        sdkInstance.logger.log { "$logTag onStop() : " }
        this.isActive = false
        // After this call, updates that arrive while the fragment is stopped no longer reach
        // onUpdateAvailable.
        CardUpdateHelper.unregisterUpdateListener(sdkInstance.instanceMeta.instanceId)
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkInstance.logger.log { "$logTag onDestroy() : " }
    }

    private fun onUpdateAvailable() {
        sdkInstance.logger.log { "$logTag updateAvailable() : " }
        // Posting moves the button change onto the UI thread, whichever thread invokes the update
        // listener.
        ThreadUtils.ThreadAccessor.mainThreadHandler().post { this.showRetryButton() }
    }

    private fun showRetryButton() {
        this.retryButton?.visibility = View.VISIBLE
        // Setting the listener again on each update replaces the previous one, so a click runs
        // onRetryClick once.
        this.retryButton?.setOnClickListener(::onRetryClick)
    }

    private fun onRetryClick(view: View) {
        viewModel.load(categoryName)
        this.retryButton?.visibility = View.GONE
    }

    private fun showEmptyState() {
        recyclerView?.visibility = View.GONE
        // The configured image is treated as a resource id only when positive; otherwise the
        // layout's own image stays.
        if (sdkInstance.config.cardConfig.noCardsImage > 0) {
            emptyImage?.setImageResource(sdkInstance.config.cardConfig.noCardsImage)
        }
        emptyIndicator?.visibility = View.VISIBLE
    }

    /**
     * Does nothing while inactive. An empty list shows the empty state, and a non-empty one shows
     * the list and hands the adapter a mutable copy. Any Throwable is logged at level 1 instead of
     * propagating.
     */
    private fun updateUi(cards: List<Card>) {
        try {
            if (!isActive) {
                return
            }
            if (cards.isEmpty()) {
                sdkInstance.logger.log {
                    "$logTag updateUi() : No cards available. Will show empty indicator."
                }
                showEmptyState()
                return
            } else {
                sdkInstance.logger.log { "$logTag updateUi() : Cards available" }
            }
            emptyIndicator?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            cardAdapter?.setCards(cards.toMutableList())
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag updateUi() : " }
        }
    }

    private fun onMessage(value: CardCategory?) {
        // Null values are ignored, so the current UI stays as it is.
        value ?: return
        sdkInstance.logger.log {
            "$logTag messageObserver: $value"
        }
        this.updateUi(value.cards)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the listener and adapter, then nulling the view references, stops the fragment
        // from holding the destroyed view hierarchy; every method reaches these fields through
        // safe calls.
        refreshLayout?.setOnRefreshListener(null)
        recyclerView?.adapter = null
        refreshLayout = null
        recyclerView = null
        emptyIndicator = null
        retryButton = null
        emptyImage = null
        sdkInstance.logger.log { "$logTag onDestroyView() : " }
    }

    override fun onDetach() {
        super.onDetach()
        sdkInstance.logger.log { "$logTag onDetach() : " }
    }

    override fun onResume() {
        super.onResume()
        sdkInstance.logger.log { "$logTag onResume() : " }
    }

    override fun onPause() {
        super.onPause()
        sdkInstance.logger.log { "$logTag onPause() : " }
    }

    companion object {
        /**
         * Arguments must use the same keys that onCreate reads, and onCreate fails if either is
         * missing or blank.
         */
        fun newInstance(appId: String, categoryName: String): CategoryFragment {
            val categoryFragment = CategoryFragment()
            val bundle = Bundle()
            bundle.putString("category_name", categoryName)
            bundle.putString("moe_app_id", appId)
            categoryFragment.arguments = bundle
            return categoryFragment
        }
    }
}
