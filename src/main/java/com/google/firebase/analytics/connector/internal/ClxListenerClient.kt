package com.google.firebase.analytics.connector.internal

import analytics.connector.Listener
import measurement.MeasurementSdk

/**
 * The connector's client for origin "clx": ties [listener] to [measurement].
 */
class ClxListenerClient(val measurement: MeasurementSdk, val listener: Listener)
