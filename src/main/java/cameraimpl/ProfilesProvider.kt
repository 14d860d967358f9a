package cameraimpl

/**
 * Gives the recording profiles for a quality (a CamcorderProfile QUALITY_ value).
 */
interface ProfilesProvider {
    /** Whether [getProfile] gives profiles for [quality]. */
    fun hasProfile(quality: Int): Boolean

    /** Returns the profiles for [quality], or null when there are none. */
    fun getProfile(quality: Int): ProfilesProxy?
}
