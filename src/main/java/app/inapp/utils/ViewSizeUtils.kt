package app.inapp.utils

import android.view.View
import app.inapp.model.Dimension

/**
 * Sizes of views on screen.
 */
object ViewSizeUtils {
    /** The laid-out size of the view, in pixels. */
    fun getViewDimension(view: View): Dimension = Dimension(view.width, view.height)
}
