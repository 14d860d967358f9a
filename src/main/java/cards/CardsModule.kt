/*
 * Gives the cards screens a repository per call and one shared UI controller per SDK instance. The
 * repository reads cards by category and refreshes them through CardHelper using the instance's
 * app id. The controller only holds an optional app adapter; screens read it back, and null means
 * the default.
 */
package cards

import android.content.Context
import recycler.CardAdapter
import sdk.SdkInstance

/**
 * What the cards screens get from the cards module: the cards of an instance, and its screen
 * controller.
 */
object CardsModule {
    /**
     * Keyed by the SdkInstance object and guarded by the synchronized getController, so one
     * instance always gets the same controller and adapter.
     */
    private val controllers = HashMap<SdkInstance, CardsUiController>()

    /** The cards of [sdkInstance] as the screens read and refresh them. */
    fun createRepository(context: Context, sdkInstance: SdkInstance) = CardsRepository(context.applicationContext, sdkInstance)

    /** The screen controller of [sdkInstance], made on first use. */
    @Synchronized
    fun getController(sdkInstance: SdkInstance): CardsUiController = controllers.getOrPut(sdkInstance) { CardsUiController() }
}

/**
 * Reads and refreshes one instance's cards for the screens.
 */
class CardsRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /** The showable cards of [category]. */
    fun getCards(category: String): CardCategory? =
        CardHelper.getCardsByCategory(context, category, sdkInstance.instanceMeta.appId)

    /** Syncs the cards; [callback] hears whether that changed any. */
    fun refresh(callback: callbacks.RefreshCallback) =
        CardHelper.refreshCards(context, sdkInstance.instanceMeta.appId, callback)
}

/**
 * An instance's cards screen settings: the app's own card adapter, if it set one.
 */
class CardsUiController {
    /**
     * Null until the app sets one, and setAdapter(null) brings back the default.
     */
    private var adapter: CardAdapter? = null

    /** The app's card adapter, or null for the default one. */
    fun getAdapter(): CardAdapter? = adapter

    /** Sets the app's card adapter for the instance's cards screens. */
    fun setAdapter(adapter: CardAdapter?) {
        this.adapter = adapter
    }
}
