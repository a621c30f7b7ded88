/*
 * Tracks a camera's state and its use cases, and copies their attach state into the capture
 * session. The request gets the keys that are both attached and active, and the session's use
 * cases get the attached keys. Each copy is a snapshot, so later attach changes show only after
 * the update runs again. Closing takes two calls: closeCamera only marks the device closed, then
 * finishClose closes the session, drops the device, returns to INITIALIZED and completes
 * pendingClose if one is set.
 */
package camera

import android.util.Log
import androidx.camera.core.impl.UseCaseAttachState
import java.util.concurrent.CompletableFuture

class CameraController(val session: CaptureSession = CaptureSession(), val opener: Opener = Opener()) {
    enum class State { INITIALIZED, PENDING_OPEN, OPENING, OPENED, CONFIGURED, CLOSING, REOPENING }

    class Attached(private val key: String, private val useCaseClass: Class<*>) {
        fun key() = key
        fun useCaseClass() = useCaseClass
    }

    /**
     * Writable only through setState, which allows any move between states.
     */
    var state = State.INITIALIZED
        private set
    val useCases = UseCaseAttachState()
    var device: Device? = null
    /** Completes once the camera has finished closing. */
    var pendingClose: CompletableFuture<Unit>? = null

    fun setState(state: State) {
        this.state = state
    }

    fun log(message: String, throwable: Throwable?) = Log.d("CameraController", message, throwable)

    /** The repeating request covers the attached and active use cases. */
    fun updateRepeating() {
        session.request = useCases.activeAndAttachedKeys()
    }

    fun updateAll() {
        session.useCases = useCases.attachedKeys()
    }

    fun startSession() {
        session.running = true
    }

    /** Releases the session's surfaces of use cases that are no longer attached. */
    fun releaseSurfaces() {
        session.useCases = session.useCases.filter(useCases::isAttached)
    }

    fun startCapture() = session.setRepeating(true)

    fun closeCamera() {
        device?.closed = true
    }

    fun finishClose() {
        session.closed = true
        device = null
        setState(State.INITIALIZED)
        pendingClose?.complete(Unit)
    }

    fun hasCaptureSession() = !session.closed

    fun createClosingToken() = CompletableFuture<Unit>()
}
