/*
 * Runs camera tasks directly and checks what they leave in the controller, its capture session and
 * the log. Each test builds a controller with its default session and opener, marks use cases as
 * attached, and runs a TaskRunnable with a target, an opcode and an argument. It then reads the
 * state synchronously. ShadowLog collects the controller's debug messages.
 */
package app.tasks

import androidx.camera.core.impl.UseCaseAttachState
import camera.CameraController
import camera.CameraController.State
import camera.Device
import camera.QueuedRequest
import camera.RequestQueue
import camera.Tracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.TotalCaptureResultBuilder

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Every given key starts both attached and active, so it counts for attachedKeys and for
     * activeAndAttachedKeys.
     */
    private fun controller(state: State, vararg keys: String) = CameraController().apply {
        setState(state)
        keys.forEach { useCases.attachInfo[it] = UseCaseAttachState.AttachInfo(attached = true, active = true) }
    }

    /**
     * Wraps each key, all with the same use-case class, in the ArrayList this task takes.
     */
    private fun detach(controller: CameraController, vararg keys: String) =
        TaskRunnable(controller, 24, ArrayList(keys.map { CameraController.Attached(it, PreviewUseCase::class.java) })).run()

    private fun logs() = ShadowLog.getLogsForTag("CameraController").map { it.msg }

    @Test
    fun matchingCaptureListenersAreRemoved() {
        // Each listener matches a single sequence id, so a result with id 7 removes only the
        // first.
        val matching = Tracker.Listener { it.sequenceId == 7 }
        val other = Tracker.Listener { it.sequenceId == 8 }
        val pending = Tracker.Pending().apply { listeners += listOf(matching, other) }
        TaskRunnable(pending, 22, TotalCaptureResultBuilder.newBuilder().setSequenceId(7).build()).run()
        assertEquals(listOf(other), pending.listeners)
    }

    @Test
    fun inactiveUseCaseStaysOnlyWhileAttached() {
        val camera = controller(State.OPENED, "preview")
        camera.useCases.attachInfo["photo"] = UseCaseAttachState.AttachInfo(attached = false, active = true)
        camera.session.request = listOf("stale")
        TaskRunnable(camera, 23, "preview").run()
        // Preview is now inactive and photo was never attached, so no key is both attached and
        // active, and the stale request is replaced by an empty one.
        assertEquals(setOf<String>(), camera.session.request)
        TaskRunnable(camera, 23, "photo").run()
        // Photo, neither attached nor kept active, loses its entry. Preview is inactive but stays
        // because it is still attached.
        assertEquals(setOf("preview"), camera.useCases.attachInfo.keys)
    }

    @Test
    fun detachingLeavesTheOthersRunning() {
        for (state in listOf(State.OPENED, State.CONFIGURED)) {
            val camera = controller(state, "preview", "photo", "video")
            detach(camera, "preview", "photo")
            assertEquals(setOf("video"), camera.session.request)
            // Of these two states, only OPENED ends with repeating set.
            assertEquals(state == State.OPENED, camera.session.repeating)
        }
        assertTrue("Use cases [preview, photo] now DETACHED for camera" in logs())
        val untouched = controller(State.OPENED, "preview")
        // Detaching a key that was never attached changes neither the attach state nor the camera
        // state.
        detach(untouched, "video")
        assertEquals(setOf("preview"), untouched.useCases.attachedKeys())
        assertEquals(State.OPENED, untouched.state)
    }

    @Test
    fun detachingTheLastUseCaseClosesTheCameraByState() {
        // Makes a controller with one attached use case and a running session, then detaches that
        // use case so the camera closes from the given state.
        fun close(state: State, closeNow: Boolean = false, device: Device? = null) = controller(state, "preview").apply {
            opener.closeNow = closeNow
            this.device = device
            session.running = true
            detach(this, "preview")
        }
        assertEquals(State.INITIALIZED, close(State.PENDING_OPEN).state)
        // In PENDING_OPEN a leftover device fails a state check, and the task throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { close(State.PENDING_OPEN, device = Device()) }
        val device = Device()
        val opened = close(State.OPENED, device = device)
        // From OPENED the device is closed and the session stopped, but the state only reaches
        // CLOSING.
        assertEquals(listOf(State.CLOSING, true, false), listOf(opened.state, device.closed, opened.session.running))
        val finished = close(State.OPENING, closeNow = true)
        // When the opener says to close now, closing finishes at once. The state is back at
        // INITIALIZED and the pending close future is completed.
        assertEquals(State.INITIALIZED to true, finished.state to finished.pendingClose!!.isDone)
        assertEquals(State.CLOSING, close(State.REOPENING).state)
        assertEquals(State.INITIALIZED, close(State.INITIALIZED).state)
        assertTrue("close() ignored due to being in state: INITIALIZED" in logs())
    }

    @Test
    fun requestReachesTheProcessorIfAny() {
        val queued = mutableListOf<QueuedRequest?>()
        val request = QueuedRequest()
        TaskRunnable(RequestQueue { queued += it }, 25, request).run()
        // With no processor the task throws NullPointerException, and nothing more is queued.
        assertThrows(NullPointerException::class.java) { TaskRunnable(RequestQueue(null), 25, request).run() }
        assertEquals(listOf(request), queued)
    }
}
