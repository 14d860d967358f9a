package plugin.base

import org.json.JSONObject

/**
 * One app's plugin state: whether JS has initialised the app, and the native events held for JS
 * until it has.
 */
class CardFragment {
    /** Whether JS has initialised this app. */
    @Volatile
    var isInitialised = false

    /** The events (name and data) waiting for JS, oldest first. */
    val pendingEvents = mutableListOf<Pair<String, JSONObject>>()
}
