package com.google.firebase.analytics.connector.internal

import analytics.connector.Listener
import measurement.MeasurementSdk

/**
 * The connector's client for origin "fiam": ties [listener] to [measurement].
 */
class FiamListenerClient(val measurement: MeasurementSdk, val listener: Listener)
