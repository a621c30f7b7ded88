/*
 * Capture bookkeeping types: a tracker's pending listeners, each testing a capture result, and a
 * request queue whose processor may be null.
 */
package camera

import android.hardware.camera2.TotalCaptureResult

class Tracker {
    class Pending {
        val listeners = mutableListOf<Listener>()
    }

    fun interface Listener {
        fun matches(result: TotalCaptureResult): Boolean
    }
}

class QueuedRequest

class RequestQueue(val processor: Processor?) {
    /** The camera's own request processor. */
    fun interface Processor {
        fun enqueue(request: QueuedRequest?)
    }
}
