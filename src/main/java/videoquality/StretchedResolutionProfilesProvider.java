/*
 * Wraps another ProfilesProvider and, for qualities where a StretchedVideoResolutionQuirk gives an
 * alternative size, returns the delegate's profile rebuilt with that size in every video profile.
 * Each quality's result is computed once in getCachedProfile and stored, including null results,
 * so later calls for that quality reuse the stored result. hasProfile and getProfile both read
 * that cache.
 */
package videoquality;

import cameraimpl.ProfilesProvider;
import cameraimpl.ProfilesProxy;
import cameraimpl.QuirkSet;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.video.internal.compat.quirk.StretchedVideoResolutionQuirk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class StretchedResolutionProfilesProvider implements ProfilesProvider {
    @NonNull
    private final ProfilesProvider delegate;
    @NonNull
    private final QuirkSet quirks;
    // map<quality, ProfilesProxy>
    @NonNull
    private final Map cachedProfiles = new HashMap();

    public StretchedResolutionProfilesProvider(@NonNull ProfilesProvider delegate,
            @NonNull QuirkSet quirks) {
        this.delegate = delegate;
        this.quirks = quirks;
    }

    /**
     * Returns null when the source profile has no video profiles, so a stretched quality with an
     * empty video list is reported as absent. Otherwise the duration, file format and audio
     * profiles are kept unchanged.
     */
    @Nullable
    private ProfilesProxy withStretchedSize(@NonNull ProfilesProxy profile, @NonNull Size stretchedSize) {
        List stretchedVideoProfiles = new ArrayList();
        Iterator iterator = profile.getVideoProfiles().iterator();

        while (iterator.hasNext()) {
            ProfilesProxy.VideoProfile videoProfile = (ProfilesProxy.VideoProfile) iterator.next();
            stretchedVideoProfiles.add(stretchVideoProfile(videoProfile, stretchedSize));
        }

        return stretchedVideoProfiles.isEmpty() ? null :
                ProfilesProxy.ImmutableProfiles.create(profile.getDefaultDurationSeconds(),
                        profile.getRecommendedFileFormat(), profile.getAudioProfiles(),
                        stretchedVideoProfiles);
    }

    @NonNull
    private static ProfilesProxy.VideoProfile stretchVideoProfile(@NonNull ProfilesProxy.VideoProfile videoProfile,
            @NonNull Size stretchedResolution) {
        // Only the width and height are replaced. For example, with a stretched size of 1920x1080,
        // every video profile gets width 1920 and height 1080, and its codec, bitrate, frame rate,
        // bit depth and HDR fields are copied.
        return ProfilesProxy.VideoProfile.create(videoProfile.getCodec(), videoProfile.getMediaType(),
                videoProfile.getBitrate(),
                videoProfile.getFrameRate(),
                stretchedResolution.getWidth(), stretchedResolution.getHeight(),
                videoProfile.getProfile(),
                videoProfile.getBitDepth(), videoProfile.getChromaSubsampling(), videoProfile.getHdrFormat());
    }

    @Nullable
    private Size getStretchedResolution(int quality) {
        // Only the first non-null quirk is consulted; any later ones are ignored. If there are
        // none, the result is null and the profile is left unstretched.
        Iterator iterator = this.quirks.getAll(StretchedVideoResolutionQuirk.class).iterator();

        // Uses the first non-null quirk.
        StretchedVideoResolutionQuirk stretchedVideoResolutionQuirk;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            stretchedVideoResolutionQuirk = (StretchedVideoResolutionQuirk) iterator.next();
        } while (stretchedVideoResolutionQuirk == null);

        return stretchedVideoResolutionQuirk.getAlternativeResolution(quality);
    }

    @Nullable
    private ProfilesProxy getCachedProfile(int quality) {
        // containsKey is used rather than a null check on get, so a cached null result is reused
        // instead of being recomputed on every call.
        if (this.cachedProfiles.containsKey(quality)) {
            return (ProfilesProxy) this.cachedProfiles.get(quality);
        } else {
            ProfilesProxy profile = null;
            if (this.delegate.hasProfile(quality)) {
                // If the delegate reports hasProfile true but getProfile returns null, this throws
                // NullPointerException instead of caching a null.
                profile = Objects.requireNonNull(this.delegate.getProfile(quality));
                Size stretchedResolution = this.getStretchedResolution(quality);
                if (stretchedResolution != null) {
                    profile = this.withStretchedSize(profile,
                            stretchedResolution);
                }
            }

            // The result is stored even when it is null, and nothing ever removes or replaces an
            // entry. A quality's first result therefore stays fixed for the life of this object.
            this.cachedProfiles.put(quality, profile);
            return profile;
        }
    }

    @Override
    public boolean hasProfile(int quality) {
        // The delegate is asked first; only when it has the quality does the cached (possibly
        // stretched) profile decide, which is null if stretching left no video profiles.
        return this.delegate.hasProfile(quality) && this.getCachedProfile(quality) != null;
    }

    @Nullable
    @Override
    public ProfilesProxy getProfile(int quality) {
        // The same cache backs hasProfile, so both methods report the same result for a quality.
        return this.getCachedProfile(quality);
    }
}
