/*
 * Checks that tasks hand values from one object to another. Surfaces and sessions go to a
 * consumer, and a holder's value and processing outcomes go to a callback. A listener is removed
 * from a registry, and a value reaches a receiver. The callback and the consumer record into one
 * shared list, in arrival order.
 */
package app.tasks

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.camera.core.impl.k_2
import androidx.camera.core.impl.s_2
import callback.ResultCallback
import consumer.SurfaceConsumer
import core.ImageProcessor
import core.Listener
import core.ListenerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.Session
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class HandOffTest {
    private val got = mutableListOf<Any?>()
    private val callback = object : ResultCallback {
        override fun onResult(value: Any?) { got += value }
        override fun onError(e: ProcessingException) { got += e }
    }
    private val consumer = object : SurfaceConsumer {
        override fun accept(value: Any) { got += value }
    }

    @Test
    fun surfaceAndSessionReachTheConsumer() {
        val surface = Surface(SurfaceTexture(1))
        val session = Session()
        TaskRunnable(consumer, 0, surface).run()
        // The session task takes its consumer from an AtomicReference and sends it a SessionHandle
        // wrapping the session.
        TaskRunnable(session, 8, AtomicReference<SurfaceConsumer>(consumer)).run()
        assertEquals(4, (got[0] as SurfaceResult).code)
        assertSame(surface, (got[0] as SurfaceResult).surface)
        assertSame(session, (got[1] as SessionHandle).session)
    }

    @Test
    fun holderValueReachesTheCallback() {
        TaskRunnable(util.CaptureHolder("frame"), 1, callback).run()
        assertEquals(listOf("frame"), got)
    }

    /**
     * Runs one processor on input "in" and returns the single thing the callback got. The list is
     * cleared first, so each call starts empty.
     */
    private fun process(outcome: (ImageProcessor.Request) -> Any?): Any? {
        val processor = object : ImageProcessor {
            override fun process(request: ImageProcessor.Request) = outcome(request)
        }
        got.clear()
        TaskRunnable(processor, 2, ImageProcessor.Request("in", callback)).run()
        // Nothing arrives while the task runs; delivery waits for the main looper.
        assertTrue(got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        return got.single()
    }

    @Test
    fun processingResultsAndFailuresReachTheCallbackOnTheMainLooper() {
        assertEquals("in done", process { "${it.input} done" })
        val failure = ProcessingException("bad input", Exception())
        // A ProcessingException thrown by the processor reaches onError unchanged.
        assertSame(failure, process { throw failure })
        val lowMemory = OutOfMemoryError()
        // An OutOfMemoryError is wrapped with a low-memory message and kept as the cause.
        val wrappedLowMemory = process { throw lowMemory } as ProcessingException
        assertEquals("Processing failed due to low memory.", wrappedLowMemory.message)
        assertSame(lowMemory, wrappedLowMemory.cause)
        val crash = IllegalStateException()
        // An IllegalStateException gets the general message instead, again kept as the cause.
        val wrappedCrash = process { throw crash } as ProcessingException
        assertEquals("Processing failed.", wrappedCrash.message)
        assertSame(crash, wrappedCrash.cause)
    }

    @Test
    fun listenerIsRemovedFromTheRegistry() {
        val gone = object : Listener {}
        val kept = object : Listener {}
        val registry = ListenerRegistry().apply { listeners += listOf(gone, kept) }
        // Removes only the listener passed and leaves the rest in order.
        TaskRunnable(registry, 3, gone).run()
        assertEquals(listOf(kept), registry.listeners)
    }

    @Test
    fun valueReachesTheReceiver() {
        val value = s_2()
        TaskRunnable(object : k_2 { override fun b(value: s_2) { got += value } }, 21, value).run()
        assertEquals(listOf(value), got)
    }
}
