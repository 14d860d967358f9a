package image.transcode

/**
 * What an image transcoding gave.
 */
interface ImageTranscodeResult
