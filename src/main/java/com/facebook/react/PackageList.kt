package com.facebook.react

import com.jalnorio.JalnorioPackage

/**
 * The app's React packages, as the build links them for [reactNativeHost].
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    /** The packages whose native modules the app's React instance holds. */
    fun getPackages(): ArrayList<ReactPackage> = arrayListOf(JalnorioPackage())
}
