/*
 * An inner worker reads all bytes behind a content URI into the outer loader's data.
 */
package loader

import android.content.Context
import android.net.Uri

class BaseLoader(private val context: Context) {
    var data: ByteArray? = null

    inner class Worker {
        /** Set while a load waits to run. */
        var pending = false

        fun process(uri: Uri) {
            // Throws if the resolver returns no stream.
            data = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
    }
}
