package plugin.base

/**
 * Hears that the plugin base was set up for an app.
 */
interface PluginInitializationListener {
    /** The plugin base was set up for [appId]. */
    fun onPluginInitialized(appId: String)
}

/**
 * The cards plugin's hook, told when the plugin base is set up for an app.
 */
interface CardsPluginHandler : PluginInitializationListener
