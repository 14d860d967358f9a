/*
 * Wraps another ProfilesProvider and hides the qualities that a VideoQualityQuirk flags as
 * problematic for this camera. hasProfile asks the delegate first and only then scans the quirks.
 * getProfile returns the delegate's profile only when hasProfile allows it, so both methods always
 * agree. Quality ints without an entry in qualityMap pass through unfiltered.
 */
package videoquality;

import cameraimpl.CameraDetails;
import cameraimpl.DeviceQuirk;
import cameraimpl.ProfilesProvider;
import cameraimpl.ProfilesProxy;
import cameraimpl.QuirkSet;

import quality.VideoQuality;

import android.media.CamcorderProfile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk;
import androidx.camera.video.internal.compat.quirk.VideoQualityQuirk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An {@link ProfilesProvider} implementation that excludes certain video {@link VideoQuality}s.
 *
 * <p>A quality is filtered out when a {@link VideoQualityQuirk} reports it for the camera, unless
 * that quirk is a {@link SurfaceProcessingQuirk} whose own check passes.
 */
public class QualityExclusionProvider implements ProfilesProvider {
    // Quality value to VideoQuality converter.

    private static final Map qualityMap;

    static {
        // Maps the CamcorderProfile quality ints to VideoQuality values, which are what the quirks
        // check; for example, QUALITY_1080P becomes FHD.
        qualityMap = new HashMap();
        qualityMap.put(CamcorderProfile.QUALITY_HIGH, VideoQuality.HIGHEST);
        qualityMap.put(CamcorderProfile.QUALITY_2160P, VideoQuality.UHD);
        qualityMap.put(CamcorderProfile.QUALITY_1080P, VideoQuality.FHD);
        qualityMap.put(CamcorderProfile.QUALITY_720P, VideoQuality.HD);
        qualityMap.put(CamcorderProfile.QUALITY_480P, VideoQuality.SD);
        qualityMap.put(CamcorderProfile.QUALITY_LOW, VideoQuality.LOWEST);
    }

    @NonNull
    private final ProfilesProvider delegate;
    @NonNull
    private final CameraDetails cameraInfo;
    @NonNull
    private final QuirkSet quirks;

    public QualityExclusionProvider(@NonNull ProfilesProvider delegate, @NonNull CameraDetails cameraInfo,
            @NonNull QuirkSet quirks) {
        this.delegate = delegate;
        this.cameraInfo = cameraInfo;
        this.quirks = quirks;
    }

    private boolean isQualityAllowed(int quality) {
        // A quality with no mapping yields null here and falls through to return true, so it is
        // never excluded.
        VideoQuality videoQuality = (VideoQuality) qualityMap.get(quality);
        if (videoQuality != null) {
            VideoQualityQuirk qualityQuirk;
            Iterator iterator = this.quirks.getAll(VideoQualityQuirk.class).iterator();

            while (iterator.hasNext()) {
                qualityQuirk = (VideoQualityQuirk) iterator.next();
                // Any single matching quirk excludes the quality. For QUALITY_720P, if one quirk
                // reports HD as problematic and is not an exempt SurfaceProcessingQuirk, this
                // returns false.
                if (qualityQuirk != null && qualityQuirk.isProblematicVideoQuality(this.cameraInfo,
                        videoQuality) && !isProcessingQuirk(qualityQuirk)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasProfile(int quality) {
        // The delegate check comes first, so the quirk scan runs only for qualities the delegate
        // actually has.
        return delegate.hasProfile(quality) && isQualityAllowed(quality);
    }

    @Nullable
    @Override
    public ProfilesProxy getProfile(int quality) {
        // Going through hasProfile keeps an excluded quality returning null here even when the
        // delegate has a profile for it.
        if (!this.hasProfile(quality)) {
            return null;
        } else {
            return this.delegate.getProfile(quality);
        }
    }

    private static boolean isProcessingQuirk(DeviceQuirk quirk) {
        // A SurfaceProcessingQuirk exempts the quality only when its workaroundBySurfaceProcessing()
        // returns true. Otherwise it excludes like any other VideoQualityQuirk.
        return quirk instanceof SurfaceProcessingQuirk && ((SurfaceProcessingQuirk) quirk).workaroundBySurfaceProcessing();
    }
}
