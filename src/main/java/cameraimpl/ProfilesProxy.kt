/*
 * Describes the recording profiles for one camera quality: the suggested duration and file format,
 * plus the audio and video encoder profiles. Video profiles are data classes with a static create
 * for Java callers. ImmutableProfiles holds its own copies of the lists, so they don't change
 * after it is made.
 */
package cameraimpl

/**
 * The recording profiles of one quality: duration, file format, audio and video profiles.
 */
interface ProfilesProxy {
    /** The recording length the profiles suggest, in seconds. */
    val defaultDurationSeconds: Int

    /** The container file format the profiles suggest. */
    val recommendedFileFormat: Int

    /** How audio is encoded. */
    val audioProfiles: List<*>

    /** How video is encoded. */
    val videoProfiles: List<VideoProfile>

    /**
     * How video is encoded at one quality.
     */
    data class VideoProfile(
        val codec: Int, val mediaType: String, val bitrate: Int, val frameRate: Int, val width: Int, val height: Int,
        val profile: Int, val bitDepth: Int, val chromaSubsampling: Int, val hdrFormat: Int
    ) {
        // JvmStatic exposes create as a static method, so Java calls VideoProfile.create(...)
        // directly without going through Companion.
        companion object {
            /** Returns a video profile with these values. */
            @JvmStatic
            fun create(
                codec: Int, mediaType: String, bitrate: Int, frameRate: Int, width: Int, height: Int,
                profile: Int, bitDepth: Int, chromaSubsampling: Int, hdrFormat: Int
            ) = VideoProfile(codec, mediaType, bitrate, frameRate, width, height, profile, bitDepth, chromaSubsampling, hdrFormat)
        }
    }

    /**
     * Profiles that do not change once made.
     */
    data class ImmutableProfiles(
        override val defaultDurationSeconds: Int,
        override val recommendedFileFormat: Int,
        override val audioProfiles: List<*>,
        override val videoProfiles: List<VideoProfile>
    ) : ProfilesProxy {
        /**
         * create copies both lists with toList, so when the caller later adds to or clears its own
         * lists, the profiles keep the values they had at creation.
         */
        companion object {
            /** Returns profiles with these values, holding copies of the lists. */
            @JvmStatic
            fun create(
                defaultDurationSeconds: Int, recommendedFileFormat: Int, audioProfiles: List<*>, videoProfiles: List<VideoProfile>
            ): ProfilesProxy = ImmutableProfiles(defaultDurationSeconds, recommendedFileFormat, audioProfiles.toList(), videoProfiles.toList())
        }
    }
}
