/*
 * When the plugin is initialized for an app id, logs the call and registers a card sync listener,
 * marked as a generic sync, with the shared CardHelper instance under that same id.
 */
package com.moengage.plugin.base.cards.internal

import events.SyncType
import app.cards.CardSyncListener
import cardsplugin.CardsSdk
import androidx.annotation.Keep
import cards.CardHelper
import plugin.base.CardsPluginHandler

@Keep
class CardsPluginHandlerImpl : CardsPluginHandler {

    private val tag = "MoECardsPlugin3.0.1_CardsPluginHandlerImpl"

    override fun onPluginInitialized(appId: String) {
        CardsSdk.logger().log { "$tag onPluginInitialized() : " }
        CardHelper
            .instance
            .setCardsListener(appId, CardSyncListener(appId, SyncType.GENERIC_SYNC))
    }
}
