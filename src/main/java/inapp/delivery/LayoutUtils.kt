/*
 * Answers screen questions for in-app delivery: the current orientation, checks against a
 * campaign's supported orientations, and device facts attached to test events. The two size
 * methods pass straight through to the inapp.layout functions.
 */
package inapp.delivery

import android.content.Context
import android.content.res.Resources
import android.os.Build
import app.inapp.model.Dimension
import inappmodel.ViewCreationMeta
import model.InAppPayload
import org.json.JSONObject
import sdk.SdkInstance
import style.Style

/**
 * Screen facts for in-app delivery. Orientations are Configuration.ORIENTATION_* values.
 */
object LayoutUtils {
    /** The device's orientation now. */
    fun currentOrientation(context: Context): Int = context.resources.configuration.orientation

    /** True when the orientation is one of the supported ones. */
    fun isOrientationSupported(currentOrientation: Int, supportedOrientations: Set<Int>): Boolean =
        supportedOrientations.contains(currentOrientation)

    /** The orientations the payload can be shown in. */
    fun supportedOrientations(payload: InAppPayload): Set<Int> = payload.supportedOrientations

    /** The device and its screen, as recorded with test in-app events. */
    fun deviceInfo(sdkInstance: SdkInstance): JSONObject {
        // Resources.getSystem() gives the whole screen's metrics without needing an app context.
        val metrics = Resources.getSystem().displayMetrics
        // "os_version" is the API level as an integer, and "density" is in dots per inch rather
        // than a scale factor.
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("os_version", Build.VERSION.SDK_INT)
            .put("width", metrics.widthPixels)
            .put("height", metrics.heightPixels)
            .put("density", metrics.densityDpi)
    }

    /** The size a container fills on the screen: the screen less the style's margins and the top offset. */
    fun computeContainerSize(viewCreationMeta: ViewCreationMeta, style: Style): Dimension =
        inapp.layout.computeContainerSize(viewCreationMeta, style)

    /** The size the style gives a view inside [dimension]. */
    fun computeStyleSize(dimension: Dimension, style: Style): Dimension = inapp.layout.computeStyleSize(dimension, style)
}
