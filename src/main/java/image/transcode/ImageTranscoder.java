/*
 * Contract for image transcoders. Each one has an id, answers whether it can handle an image, a
 * resize and rotation request, or a format, and writes transcoded output to a stream, returning a
 * result.
 */
package image.transcode;

import android.graphics.ColorSpace;

import java.io.OutputStream;

public interface ImageTranscoder {

  String getId();

  boolean canTranscode(encoded.EncodedImage encodedImage, options.ResizeOptions resizeOptions, options.RotationOptions rotationOptions);

  boolean canHandleFormat(format.ImageFormat imageFormat);

  ImageTranscodeResult transcode(encoded.EncodedImage encodedImage, OutputStream outputStream, options.ResizeOptions resizeOptions, options.RotationOptions rotationOptions, format.ImageFormat imageFormat, Integer num, ColorSpace colorSpace);
}
