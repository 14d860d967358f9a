package inappmodel

import app.inapp.model.Dimension

/**
 * The screen an in-app is laid out on: its size in pixels, and the height taken at the top (status bar).
 */
data class ViewCreationMeta(val deviceDimensions: Dimension, val verticalOffset: Int)
