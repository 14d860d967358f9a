package options

/**
 * How an image is to be resized.
 */
interface ResizeOptions

/**
 * How an image is to be rotated.
 */
interface RotationOptions
