package encoded

/**
 * An image in its encoded form.
 */
interface EncodedImage
