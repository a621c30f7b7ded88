/*
 * Reads the orientation tag of the image file at path and maps it to degrees. Mirrored
 * orientations and a missing tag both give 0.
 */
package exif

import android.media.ExifInterface

class ExifReader(private val path: String) {
    /** The orientation in degrees: 0, 90, 180 or 270. */
    fun orientation() = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
