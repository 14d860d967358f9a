package utils

import android.content.Context
import cards.CardHelper
import sdk.SdkInstance

/** The card categories of the instance's last sync, in order; none before the first. */
fun getCategoryNames(context: Context, sdkInstance: SdkInstance): List<String> =
    CardHelper.getCardsMeta(context, sdkInstance.instanceMeta.appId)?.categories ?: emptyList()
