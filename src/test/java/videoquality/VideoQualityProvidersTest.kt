/*
 * Tests three wrappers that adjust what a ProfilesProvider reports for a camera based on device
 * quirks. QualityExclusionProvider hides the qualities named by a VideoQualityQuirk unless surface
 * processing works around the quirk. ExtraQualityProfilesProvider serves profiles added by a quirk
 * before asking its delegate. StretchedResolutionProfilesProvider replaces the video size for
 * chosen qualities and remembers lookups. Fixed records every quality passed to hasProfile, so the
 * tests can see which lookups reached the delegate.
 */
package videoquality

import android.util.Size
import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk
import androidx.camera.video.internal.compat.quirk.ExtraSupportedQualityQuirk
import androidx.camera.video.internal.compat.quirk.StretchedVideoResolutionQuirk
import androidx.camera.video.internal.compat.quirk.VideoQualityQuirk
import cameraimpl.CameraDetails
import cameraimpl.ProfilesProvider
import cameraimpl.ProfilesProxy
import cameraimpl.QuirkSet
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quality.VideoQuality
import testsupport.TestSdk

/** Qualities are CamcorderProfile values: 4 SD, 5 HD, 6 FHD, 8 UHD. */
@RunWith(RobolectricTestRunner::class)
class VideoQualityProvidersTest {
    private val camera = CameraDetails("0")
    /**
     * One HD profile is reused for several qualities, and results are compared with it by
     * equality.
     */
    private val hd = profiles(1280)

    /**
     * Only the width and height vary between calls, so two profiles built here are equal exactly
     * when their sizes match.
     */
    private fun profiles(width: Int, height: Int = 720) = ProfilesProxy.ImmutableProfiles.create(
        60, 2, emptyList<Any>(), listOf(ProfilesProxy.VideoProfile.create(2, "video/avc", 9000, 30, width, height, 1, 8, 1, 0)))

    private class Fixed(val byQuality: Map<Int, ProfilesProxy>) : ProfilesProvider {
        val asked = mutableListOf<Int>()
        // Records the quality before answering, including qualities it does not have.
        override fun hasProfile(quality: Int) = (quality in byQuality).also { asked += quality }
        override fun getProfile(quality: Int) = byQuality[quality]
    }

    /**
     * A quality quirk on camera 0 whose surface-processing workaround either works or not, as each
     * test chooses.
     */
    private class Processed(quality: VideoQuality, val works: Boolean) :
        VideoQualityQuirk(setOf("0"), setOf(quality)), SurfaceProcessingQuirk {
        override fun workaroundBySurfaceProcessing() = works
    }

    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun exclusionHidesReportedQualitiesUnlessProcessingWorksAround() {
        // FHD is excluded with no workaround, HD is worked around by processing, and SD has a
        // workaround that does not work.
        val quirks = QuirkSet(listOf(VideoQualityQuirk(setOf("0"), setOf(VideoQuality.FHD)),
            Processed(VideoQuality.HD, true), Processed(VideoQuality.SD, false)))
        val provider = QualityExclusionProvider(Fixed(mapOf(6 to hd, 5 to hd, 4 to hd, 2 to hd)), camera, quirks)
        // 6 and 4 are hidden, 5 passes because processing works around its quirk, and 2, which no
        // quirk names, passes unchanged.
        assertEquals(listOf(null, null, hd, hd), listOf(6, 4, 5, 2).map { provider.getProfile(it) })
    }

    @Test
    fun extraProfilesComeBeforeTheDelegate() {
        val uhd = profiles(3840)
        // The quirk applies to camera 0 and adds profiles for 6 and 8.
        val quirk = ExtraSupportedQualityQuirk("0", mapOf(6 to uhd, 8 to uhd))
        val delegate = Fixed(mapOf(5 to hd, 6 to hd))
        val provider = ExtraQualityProfilesProvider(delegate, QuirkSet(listOf(quirk)), camera, null)
        // 6 comes from the quirk even though the delegate also has it, 5 comes from the delegate,
        // and 4 is in neither.
        assertEquals(listOf(uhd, uhd, hd, null), listOf(6, 8, 5, 4).map { provider.getProfile(it) })
        // Two ExtraSupportedQualityQuirk entries in the set make construction fail.
        assertThrows(IllegalStateException::class.java) {
            ExtraQualityProfilesProvider(delegate, QuirkSet(listOf(quirk, quirk)), camera, null)
        }
    }

    @Test
    fun stretchedSizeReplacesEachVideoSizeAndMissesAreCached() {
        val delegate = Fixed(mapOf(5 to hd, 4 to hd))
        // Only quality 5 is stretched, to 1920 by 1080.
        val quirk = StretchedVideoResolutionQuirk(mapOf(5 to Size(1920, 1080)))
        val provider = StretchedResolutionProfilesProvider(delegate, QuirkSet(listOf(quirk)))
        val stretched = provider.getProfile(5)
        // The result is the HD profile with its size replaced by 1920 by 1080.
        assertEquals(profiles(1920, 1080), stretched)
        assertEquals(listOf(stretched, hd, null, null), listOf(5, 4, 6, 6).map { provider.getProfile(it) })
        // Each quality reached hasProfile only once, so the repeated lookups of 5 and 6, including
        // the miss, were answered without the delegate.
        assertEquals(listOf(5, 4, 6), delegate.asked)
    }
}
