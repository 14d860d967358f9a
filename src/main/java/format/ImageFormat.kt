package format

/**
 * The format an image is encoded in.
 */
interface ImageFormat
