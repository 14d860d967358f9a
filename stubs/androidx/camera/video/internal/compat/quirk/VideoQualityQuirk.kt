// Stand-in for CameraX's video quality quirk: the qualities that are broken on some cameras of this device.
package androidx.camera.video.internal.compat.quirk

import cameraimpl.CameraDetails
import cameraimpl.DeviceQuirk
import quality.VideoQuality

/**
 * Reports [qualities] as broken on the cameras named in [cameraIds].
 */
open class VideoQualityQuirk(private val cameraIds: Set<String>, private val qualities: Set<VideoQuality>) : DeviceQuirk {
    /** Whether [quality] is broken on [camera]. */
    fun isProblematicVideoQuality(camera: CameraDetails, quality: VideoQuality): Boolean = camera.cameraId in cameraIds && quality in qualities
}
