// Stand-in for CameraX's extra supported quality quirk: profiles that some cameras of this device have beyond what they report.
package androidx.camera.video.internal.compat.quirk

import cameraimpl.CameraDetails
import cameraimpl.DeviceQuirk
import cameraimpl.ProfilesProvider
import cameraimpl.ProfilesProxy
import mapping.Mapper

/**
 * Adds [profiles], keyed by quality, on the camera named [cameraId].
 */
class ExtraSupportedQualityQuirk(private val cameraId: String, private val profiles: Map<Int, ProfilesProxy?>) : DeviceQuirk {
    /** Returns the extra profiles by quality for [camera], or null when it has none. */
    fun getExtraEncoderProfiles(camera: CameraDetails, provider: ProfilesProvider, mapper: Mapper?): Map<Int, ProfilesProxy?>? =
        if (camera.cameraId == cameraId) profiles else null
}
