/*
 * Holds one SDK instance's card controller, shown-card cache and sync listener, and runs syncs and
 * fetches on the instance's task handler. A sync compares the store's synced state before and
 * after controller.syncData and reports whether it changed. A fetch first queues a sync, then
 * queues the read behind it, and posts the result to the main thread.
 */
package cards.internal

import android.content.Context
import callbacks.CardsCallback
import callbacks.RefreshCallback
import cards.core.CardController
import controller.CardsController
import sdk.SdkInstance
import sync.SyncData
import threading.ThreadUtils

/**
 * One SDK instance's cards parts: its card controller, its cache, and the callback that hears
 * every sync. Syncs and fetches run on the instance's task handler, one after another.
 */
internal class CardsInstance(private val sdkInstance: SdkInstance) {
    private val tag = "CardsCore_2.3.2_CardsInstance"

    val controller = CardController(sdkInstance)

    val cache = CardsCache()

    /**
     * Volatile, because it is set from the app's thread and read on the task handler thread.
     */
    @Volatile
    private var refreshCallback: RefreshCallback? = null

    /** Sets the callback that hears every sync of this instance; null removes it. */
    fun setRefreshCallback(callback: RefreshCallback?) {
        refreshCallback = callback
    }

    /** Syncs, then gives [callback] the user's cards on the main thread (null if reading them failed). */
    fun fetchCards(context: Context, callback: CardsCallback) {
        // Queued before the read, so the cards read are those after this sync.
        sync(context, null)
        sdkInstance.taskHandler.execute {
            val payload = try {
                CardsController().fetchCardsSync(context, sdkInstance)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag fetchCards() : " }
                null
            }
            ThreadUtils.mainHandler().post { callback.onResult(payload) }
        }
    }

    /** Pushes then pulls the cards; [callback] and the refresh callback hear whether that changed any card. */
    fun sync(context: Context, callback: RefreshCallback?) {
        sdkInstance.taskHandler.execute {
            val store = CardsFacade.getStore(context, sdkInstance)
            val before = store.getSynced()
            controller.syncData(context)
            // True only when the synced state differs after the sync; an unchanged pull gives
            // false.
            val data = SyncData(store.getSynced() != before)
            // Both callbacks run on the task handler thread, not the main thread; the one passed
            // in runs first.
            callback?.onSyncComplete(data)
            refreshCallback?.onSyncComplete(data)
        }
    }
}

/**
 * The ids of the cards clicked, counted as an impression and shown, since the cache was cleared.
 */
internal class CardsCache {
    /**
     * Plain mutable sets shared by every caller of CardsFacade.getCache for this instance.
     */
    val clickedIds: MutableSet<String> = mutableSetOf()
    val impressionIds: MutableSet<String> = mutableSetOf()
    val shownIds: MutableSet<String> = mutableSetOf()
}
