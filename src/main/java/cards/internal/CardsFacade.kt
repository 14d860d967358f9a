/*
 * Gives each SDK instance's cards parts from one shared CardsInstance, made on first use. The
 * store, fetcher, cache and controller all come from that instance, except the store, which is new
 * on each call. getStatus and getFetcher return the store and the CardsInstance under other names.
 */
package cards.internal

import android.content.Context
import cards.core.CardController
import sdk.SdkInstance

/**
 * Finds the cards parts of an SDK instance: its store, status, fetcher, cache and card controller.
 */
internal object CardsFacade {
    /**
     * Keyed by the SdkInstance object and read only through the synchronized getInstance, so two
     * threads never make two CardsInstances for one instance.
     */
    private val instances = HashMap<SdkInstance, CardsInstance>()

    /** The cards parts of [sdkInstance], made on first use. */
    @Synchronized
    fun getInstance(sdkInstance: SdkInstance): CardsInstance =
        instances.getOrPut(sdkInstance) { CardsInstance(sdkInstance) }

    /** The instance's cards in its database. */
    fun getStore(context: Context, sdkInstance: SdkInstance): CardsStore = CardsStore(context, sdkInstance)

    /** The instance's cards status: its store, which tells from the last sync whether cards are enabled. */
    fun getStatus(context: Context, sdkInstance: SdkInstance): CardsStore = getStore(context, sdkInstance)

    /** What fetches the instance's cards for a callback. */
    fun getFetcher(sdkInstance: SdkInstance): CardsInstance = getInstance(sdkInstance)

    /** The ids of the instance's cards shown, counted and clicked since the last clear. */
    fun getCache(sdkInstance: SdkInstance): CardsCache = getInstance(sdkInstance).cache

    /** The card controller of the instance. */
    fun getController(sdkInstance: SdkInstance): CardController = getInstance(sdkInstance).controller
}
