/*
 * Builds a resizeable nudge as nested layouts: a relative primary container, a media frame of the
 * given size, and a controller frame stacked over the media. The primary container receives the
 * caller's layout params. The display-size controllers are then attached by the inherited
 * addScreenControllers, using the style's primary display size.
 */
package app.inapp.nudge

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.inapp.model.Dimension
import app.inapp.widget.WidgetBuilderMeta

/**
 * Builds the view of a nudge whose primary container style has a display size, with the
 * controllers that resize it.
 */
class ResizeableNudgeViewBuilder(widgetBuilderMeta: WidgetBuilderMeta) :
    ResizeableNudgeBuilder(widgetBuilderMeta) {

    /**
     * The nudge's primary container holding its media frame of [size], with the display-size
     * controllers placed over the media for the style's display size, laid out in its parent with
     * [params], which a fullscreen start changes to the fullscreen state.
     */
    fun build(size: Dimension, params: FrameLayout.LayoutParams): RelativeLayout {
        val context = widgetBuilderMeta.context
        val primaryContainer = RelativeLayout(context).apply { layoutParams = params }
        val mediaContainer = FrameLayout(context)
        // The media frame gets the exact pixel size, so a 300 by 200 size gives a 300 by 200 frame
        // inside a container that may be larger.
        primaryContainer.addView(mediaContainer, RelativeLayout.LayoutParams(size.width, size.height))
        val mediaView = View(context)
        mediaContainer.addView(mediaView, FrameLayout.LayoutParams(size.width, size.height))
        val controllerContainer = FrameLayout(context)
        // Added after the media view, so the frame draws the controllers above it.
        mediaContainer.addView(controllerContainer)
        addScreenControllers(primaryContainer, mediaContainer, size, getPrimaryDisplaySize(), controllerContainer, mediaView)
        return primaryContainer
    }
}
