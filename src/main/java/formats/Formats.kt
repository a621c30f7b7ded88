package formats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.File
import java.io.IOException
import java.io.OutputStream

object Formats {
    /** Each format number is the ordinal of one of Android's compress formats. */
    val handlers = Bitmap.CompressFormat.values().associate { it.ordinal to Compressor(it) }
}

class Compressor(private val format: Bitmap.CompressFormat) {
    fun compress(
        context: Context,
        path: String,
        out: OutputStream,
        width: Int,
        height: Int,
        quality: Int,
        rotate: Int,
        inSampleSize: Boolean,
        numberOfRetries: Int,
        minimumFileSize: Int
    ) {
        // A source already below the minimum size is written out as it is.
        if (File(path).length() < minimumFileSize) {
            File(path).inputStream().use { it.copyTo(out) }
            return
        }
        val decoded = decode(path, width, height, inSampleSize, numberOfRetries)
        // Scaled and rotated in one pass, so no intermediate bitmap is made.
        val matrix = Matrix().apply {
            setScale(width.toFloat() / decoded.width, height.toFloat() / decoded.height)
            postRotate(rotate.toFloat())
        }
        val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (!rotated.compress(format, quality, out)) throw IOException("Cannot encode $path")
    }

    private fun decode(path: String, width: Int, height: Int, inSampleSize: Boolean, numberOfRetries: Int): Bitmap {
        val options = BitmapFactory.Options()
        if (inSampleSize) {
            // The largest power of two that keeps the decoded image at least as large as asked.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            while (options.outWidth / (options.inSampleSize * 2) >= width &&
                options.outHeight / (options.inSampleSize * 2) >= height
            ) options.inSampleSize *= 2
        }
        repeat(numberOfRetries + 1) { BitmapFactory.decodeFile(path, options)?.let { return it } }
        throw IOException("Cannot decode $path")
    }
}
