/*
 * Checks the compression and scanner reply paths through a recording MethodChannel.Result. It
 * stores success values as they are and errors as "code: message" strings. Native graphics mode
 * makes real JPEG encoding and EXIF data take part.
 */
package app.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.os.Looper
import compress.CompressHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import scanner.ScannerHandler
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressTest {
    private val replies = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "$errorCode: $errorMessage" }
    }
    private val context = RuntimeEnvironment.getApplication()
    private val target = File(context.cacheDir, "out/small.jpg")

    @Test
    fun scannerRepliesOnce() {
        val scanner = ScannerHandler().apply { pendingResult = result }
        TaskRunnable(scanner, 17, "no camera").run()
        // The first outcome uses the pending reply. The second finds none and adds nothing.
        TaskRunnable(scanner, 17, "again").run()
        scanner.pendingResult = result
        TaskRunnable(scanner, 18, listOf("code")).run()
        TaskRunnable(scanner, 18, listOf("again")).run()
        // The recording result joins the error code and the message with a colon.
        assertEquals(listOf("MobileScanner: no camera", mapOf("name" to "barcode", "data" to listOf("code"))), replies)
    }

    private fun compress(source: String, format: Int) {
        // Writes to target in the cache dir. The format number is a CompressFormat ordinal, looked
        // up in the handlers map.
        val handler = CompressHandler(MethodCall(listOf(source, 20, 40, 80, target.path, 0, true, format, false, 0, 0)), result)
        TaskRunnable(handler, 19, context).run()
        // Success replies are posted to the main looper, so it is drained before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rotatedJpegIsCompressedUpright() {
        val source = File(context.cacheDir, "photo.jpg")
        // 40 by 20 pixels, row by row: columns 0 to 19 are red and columns 20 to 39 are blue.
        val leftRedRightBlue = IntArray(800) { if (it % 40 < 20) Color.RED else Color.BLUE }
        source.outputStream().use {
            Bitmap.createBitmap(leftRedRightBlue, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Orientation 6 is ORIENTATION_ROTATE_90, which ExifReader reads as 90 degrees.
        ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        compress(source.path, Bitmap.CompressFormat.JPEG.ordinal)
        assertEquals(listOf(target.path), replies)
        val output = BitmapFactory.decodeFile(target.path)
        // The 40 by 20 source comes out as 20 by 40, turned a quarter.
        assertEquals(20 to 40, output.width to output.height)
        // Turned a quarter clockwise, the red half is on top.
        assertTrue(Color.red(output.getPixel(15, 5)) > Color.blue(output.getPixel(15, 5)))
    }

    @Test
    fun unsupportedFormatOrUnreadableSourceRepliesAnError() {
        val missing = File(context.cacheDir, "missing.jpg").path
        compress(missing, 99)
        // No CompressFormat ordinal reaches 99, so there is no handler and no file is written.
        assertEquals(listOf("unsupported_format: No handler for format=99"), replies)
        assertFalse(target.exists())
        compress(missing, 0)
        // Format 0 has a handler, but the missing source fails later and is reported under the
        // unknown code.
        assertTrue((replies[1] as String).startsWith("unknown: "))
    }
}
