// Stand-in for CameraX's surface processing quirk: a quirk that surface processing can work around.
package androidx.camera.core.internal.compat.quirk

/**
 * A quirk that processing the camera's surface may work around.
 */
interface SurfaceProcessingQuirk {
    /** Whether surface processing works around this quirk. */
    fun workaroundBySurfaceProcessing(): Boolean
}
