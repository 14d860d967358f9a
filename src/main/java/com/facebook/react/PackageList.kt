package com.facebook.react

import com.jalnorio.JalnorioPackage
import com.moengage.react.MoEReactPackage
import com.moengage.react.cards.MoEngageCardsPackage
import com.moengage.react.inbox.MoEngageInboxPackage

/**
 * The app's React packages, as the build links them for [reactNativeHost].
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    /** The packages whose native modules the app's React instance holds. */
    fun getPackages(): ArrayList<ReactPackage> =
        arrayListOf(JalnorioPackage(), MoEReactPackage(), MoEngageCardsPackage(), MoEngageInboxPackage())
}
