package app.inapp.res

import com.prinovan.consumer.R

/**
 * The in-app image resources.
 */
object Drawables {
    /** The button that shows a nudge fullscreen. */
    val fullscreen: Int = R.drawable.moe_ic_fullscreen

    /** The button that brings a fullscreen nudge back to its own size. */
    val minimise: Int = R.drawable.moe_ic_minimise
}
