// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter, which records the events sent to JS.
package com.facebook.react.modules.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holder of JS's device event emitter.
 */
object DeviceEventManagerModule {
    /**
     * Sends native events to JS; with no JS engine here, it keeps them in the order sent.
     */
    class RCTDeviceEventEmitter internal constructor() {
        /** The events sent so far as (event name, data), oldest first. */
        val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

        /** Sends [eventName] with [data] to JS. */
        fun emit(eventName: String, data: Any?) {
            // React Native sends this to JS; here it is only recorded.
            events += eventName to data
        }
    }
}
