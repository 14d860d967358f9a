/*
 * Layout and resource helpers for in-app views: one maps a nudge position to frame gravity, the
 * other decodes a drawable resource into a bitmap. Both log through the SDK instance's logger.
 */
package app.inapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import position.InAppPosition
import sdk.SdkInstance

/**
 * Helpers for building in-app views.
 */
object ViewUtils {
    private const val TAG = "InApp_8.7.1_ViewUtils"

    /** Places the view at the nudge's position on the screen; no position leaves the gravity as it is. */
    fun setGravity(sdkInstance: SdkInstance, params: FrameLayout.LayoutParams, position: InAppPosition?) {
        // Vertical edge plus horizontal placement; for example, BOTTOM_RIGHT becomes bottom and
        // end, which mirrors in right-to-left layouts.
        params.gravity = when (position) {
            InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
            InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
            // Null keeps whatever gravity the params already had, so callers can preset a default.
            null -> params.gravity
        }
        sdkInstance.logger.log { "$TAG setGravity() : position: $position, gravity: ${params.gravity}" }
    }

    /** The image resource decoded into a bitmap, null when it is not an image. */
    fun createBitmapFromResource(sdkInstance: SdkInstance, context: Context, @DrawableRes resId: Int): Bitmap? =
        try {
            // decodeResource gives null for a resource that isn't a decodable image, such as a
            // vector drawable.
            BitmapFactory.decodeResource(context.resources, resId)
        } catch (t: Throwable) {
            // Any failure, including running out of memory, is logged and turned into a null
            // bitmap rather than thrown.
            sdkInstance.logger.log(1, t) { "$TAG createBitmapFromResource() : " }
            null
        }
}
