/*
 * Shows cards grouped into categories for one SDK instance. onCreate resolves the instance from
 * the app id argument, which newInstance stores, and opens the inbox with the callback held by
 * InboxCallbackHolder. onCreateView reads the category names and picks one of three layouts: an
 * empty state, a single CategoryFragment without tabs, or a tab row whose selection swaps the
 * CategoryFragment in the child container. onStop asks CardHelper to sync cards for the same app
 * id.
 */
package com.moengage.cards.ui

import sdk.SdkInstance
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.tabs.TabLayout
import cards.CardHelper
import registry.InstanceRegistry
import resources.LayoutIds
import resources.ViewIds
import utils.InboxCallbackHolder
import utils.getCategoryNames

class CardFragment : Fragment() {

  private val tag = "CardsUI_2.4.2_CardFragment"
  private lateinit var sdkInstance: SdkInstance

  override fun onAttach(context: Context) {
    super.onAttach(context)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Null arguments or a missing key give null; isNullOrEmpty sends both null and "" to the
    // default instance.
    val appId = arguments?.getString("moe_app_id")
    sdkInstance =
      if (appId.isNullOrEmpty()) {
        InstanceRegistry.getDefaultInstance()
          ?: throw IllegalStateException("Either pass instance Id or initialise default Instance")
      } else {
        InstanceRegistry.getInstance(appId)
          ?: throw IllegalStateException("SDK not initialised with given App-id")
      }

    sdkInstance.logger.log { "$tag onCreate(): " }
    // Runs once per fragment creation, before any view is built, with the app id of whichever
    // instance was resolved.
    CardHelper.instance.openInbox(
        requireContext(),
        sdkInstance.instanceMeta.appId,
        InboxCallbackHolder.getCallback()
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    sdkInstance.logger.log { "$tag onCreateView(): " }
    // Inflate the layout for this fragment
    val view = inflater.inflate(LayoutIds.cardFragment, container, false)
    // Category names are fetched again each time the view is created, so a recreated view reflects
    // the current list.
    val categoryNames = getCategoryNames(requireContext(), sdkInstance)
    sdkInstance.logger.log { "$tag onCreateView(): Category Names: ${categoryNames}" }

    val layout = view.findViewById<TabLayout>(ViewIds.tabLayout)
    // With no categories, the empty-state view replaces the category container; the tab layout is
    // left as inflated.
    if (categoryNames.isEmpty()) {
      val viewGroup = view.findViewById<LinearLayout>(ViewIds.emptyStateView)
      viewGroup.visibility = View.VISIBLE

      val fragmentContainer = view.findViewById<FrameLayout>(ViewIds.categoryContainer)
      fragmentContainer.visibility = View.GONE

    } else {
      // A single category skips the tab row and puts its fragment straight into the container.
      if (categoryNames.size == 1) {
        val cardFragment = CategoryFragment.newInstance(sdkInstance.instanceMeta.appId, categoryNames[0])
        showChildFragment(cardFragment)
      } else {
        layout.visibility = View.VISIBLE
        layout.addTab(layout.newTab().setText(categoryNames[0]), true)

        for (i in 1 until categoryNames.size) {
          layout.addTab(layout.newTab().setText(categoryNames[i]))
        }
        layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
          // Reselecting the current tab leaves the shown fragment as it is.
          override fun onTabReselected(tab: TabLayout.Tab?) {
          }

          override fun onTabUnselected(tab: TabLayout.Tab?) {
          }

          // Tabs were added in list order, so a tab's position indexes categoryNames directly; for
          // example, the third tab has position 2 and maps to categoryNames[2].
          override fun onTabSelected(tab: TabLayout.Tab) {
            sdkInstance.logger.log { "$tag onTabSelected() : ${tab.position}" }
            val cardsFragment = CategoryFragment.newInstance(
                sdkInstance.instanceMeta.appId,
                categoryNames[tab.position])
            showChildFragment(cardsFragment)
          }
        })
        val cardFragment = CategoryFragment.newInstance(sdkInstance.instanceMeta.appId, categoryNames[0])
        showChildFragment(cardFragment)
      }
    }
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onDestroy() {
    super.onDestroy()
    sdkInstance.logger.log { "$tag onDestroy() : " }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    sdkInstance.logger.log { "$tag onDestroyView() : " }
  }

  override fun onDetach() {
    super.onDetach()
    sdkInstance.logger.log { "$tag onDetach() : " }
  }

  override fun onPause() {
    super.onPause()
    sdkInstance.logger.log { "$tag onPause() : " }
  }

  override fun onResume() {
    super.onResume()
    sdkInstance.logger.log { "$tag onResume() : " }
  }

  override fun onStart() {
    super.onStart()
    sdkInstance.logger.log { "$tag onStart() : " }
  }

  override fun onStop() {
    super.onStop()
    sdkInstance.logger.log { "$tag onStop() : " }
    // Each stop triggers a card sync for this instance's app id.
    CardHelper.instance.syncCards(requireContext(), sdkInstance.instanceMeta.appId)
  }

  /**
   * Replacing the fragment removes whatever category fragment occupied the container, so only one
   * category is displayed at a time; commit schedules the change rather than applying it
   * immediately.
   */
  private fun showChildFragment(fragment: Fragment) {
    val ft: FragmentTransaction = childFragmentManager.beginTransaction()
    ft.replace(ViewIds.categoryContainer, fragment)
    ft.commit()
  }

  companion object {
    fun newInstance(appId: String): CardFragment {
      val args = Bundle()
      // Stores the app id under the same key that onCreate reads back.
      args.putString("moe_app_id", appId)
      val fragment = CardFragment()
      fragment.arguments = args
      return fragment
    }
  }

}
