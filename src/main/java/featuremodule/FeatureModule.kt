package featuremodule

/**
 * Whether the feature module is in the app.
 */
object FeatureModule {
    /** True when the feature module's helper is on the class path. */
    fun isAvailable() = runCatching { Class.forName("featurehelper.FeatureHelper") }.isSuccess
}
