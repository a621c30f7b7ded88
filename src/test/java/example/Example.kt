/*
 * Writes a 640x480 PNG to the app cache and runs a compression job through TaskRunnable. The job's
 * Result decodes the output file and prints its size. A subscription job then runs against a
 * connection already marked CONNECTED. Both jobs are started with run() on the test thread. The
 * main looper is idled before the subscription's state is printed.
 */
package example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.tasks.TaskRunnable
import compress.CompressHandler
import connection.Connection
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import protocol.State
import subscription.Manager
import subscription.Subscription
import java.io.File

/** The library's start, run on Robolectric by `mvn -B test -Dtest=Example`: a few jobs and what they give back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun main() {
        val context = RuntimeEnvironment.getApplication()
        val main = Handler(Looper.getMainLooper())
        val photo = File(context.cacheDir, "photo.png")
        // PNG encoding ignores the quality value of 100, so the file holds the freshly created
        // bitmap losslessly.
        photo.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val out = File(context.cacheDir, "small.jpg")
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) {
                val image = BitmapFactory.decodeFile(out.path)
                println("compressed to $result: ${image.width}x${image.height}, ${out.length()} bytes")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("compress failed: $errorCode $errorMessage")
        }
        // The list is stored unchanged as the MethodCall's arguments, so CompressHandler reads it
        // by position. The format is sent as its enum ordinal, not as the enum itself.
        val arguments = listOf(photo.path, 320, 240, 70, out.path, 0, false, Bitmap.CompressFormat.JPEG.ordinal, true, 1, 0)
        TaskRunnable(CompressHandler(MethodCall(arguments), reply), 19, context).run()

        // The lambda prints the type and body of each message the connection hands it. The state
        // is set before the Manager job below is run.
        val connection = Connection({ println("sent ${it.type} ${it.body}") }, main).apply { state = State.CONNECTED }
        val news = Subscription("news")
        TaskRunnable(Manager(connection, main), 11, news).run()
        // Runs whatever is queued on the main looper, so work posted through main is finished
        // before the subscription's state is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("subscription ${news.name}: ${news.state}")
    }
}
