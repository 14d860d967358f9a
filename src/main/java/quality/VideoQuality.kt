package quality

/**
 * A video recording quality, from the highest the camera has to the lowest.
 */
enum class VideoQuality { HIGHEST, UHD, FHD, HD, SD, LOWEST }
