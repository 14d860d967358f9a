// Stand-in for CameraX's stretched video resolution quirk: the sizes this device records some qualities at.
package androidx.camera.video.internal.compat.quirk

import android.util.Size
import cameraimpl.DeviceQuirk

/**
 * Records each quality in [sizes] at its size there.
 */
class StretchedVideoResolutionQuirk(private val sizes: Map<Int, Size>) : DeviceQuirk {
    /** Returns the size [quality] is recorded at, or null when it is not stretched. */
    fun getAlternativeResolution(quality: Int): Size? = sizes[quality]
}
