package videoquality;

import cameraimpl.CameraDetails;
import cameraimpl.ProfilesProvider;
import cameraimpl.ProfilesProxy;
import cameraimpl.QuirkSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.video.internal.compat.quirk.ExtraSupportedQualityQuirk;

import checks.Checks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mapping.Mapper;

/**
 * An {@link ProfilesProvider} implementation that supports extra qualities.
 *
 * <p>If there is {@link ExtraSupportedQualityQuirk}, it will include the extra qualities returned
 * from {@link ExtraSupportedQualityQuirk}. The extra qualities will be used to replace the default
 * qualities.
 */
public class ExtraQualityProfilesProvider implements ProfilesProvider {

    // Extra profiles copied from the quirk in the constructor; null when the quirk provides none.
    // Map<Quality, ProfilesProxy>
    @Nullable
    private Map extraProfiles;
    private final ProfilesProvider delegate;

    public ExtraQualityProfilesProvider(
            @NonNull ProfilesProvider delegate, @NonNull QuirkSet quirks, @NonNull CameraDetails cameraInfo,
            @Nullable Mapper config) {
        this.delegate = delegate;

        List extraSupportedQualityQuirks = quirks.getAll(
                ExtraSupportedQualityQuirk.class);
        if (!extraSupportedQualityQuirks.isEmpty()) {
            // More than one ExtraSupportedQualityQuirk fails this state check.
            Checks.checkState(extraSupportedQualityQuirks.size() == 1);

            // There is at most one ExtraSupportedQualityQuirk.
            ExtraSupportedQualityQuirk quirk = (ExtraSupportedQualityQuirk) extraSupportedQualityQuirks.get(
                    0);
            // The quirk may return null. Then extraProfiles stays null and every quality falls
            // back to the delegate.
            Map extraVideoProfiles = quirk.getExtraEncoderProfiles(cameraInfo, delegate, config);
            if (extraVideoProfiles != null) {
                // The result is copied into a new HashMap, so later changes to the quirk's map do
                // not alter this provider.
                this.extraProfiles = new HashMap(extraVideoProfiles);
            }
        }
    }

    /**
     * Returns the extra profiles for the given quality if they are known, otherwise the
     * delegate's profiles.
     *
     * @param quality the quality to get profiles for.
     * @return the extra profiles, or the delegate's result (which may be null).
     */
    @Nullable
    private ProfilesProxy getExtraProfile(int quality) {
        // Used custom extra profiles.
        if (this.extraProfiles != null && this.extraProfiles.containsKey(quality)) {
            // A quality mapped to null returns null here, with no fallback to the delegate,
            // because containsKey is true.
            return (ProfilesProxy) this.extraProfiles.get(quality);
        }

        // Fall back to the default behavior when no extra profiles are found for the quality.
        return this.delegate.getProfile(quality);
    }

    // Implements ProfilesProvider

    @Override
    public boolean hasProfile(int quality) {
        // This is true exactly when getProfile() would return non-null, so both methods always
        // agree.
        return this.getExtraProfile(quality) != null;
    }

    @Nullable
    @Override
    public ProfilesProxy getProfile(int quality) {
        return this.getExtraProfile(quality);
    }
}
