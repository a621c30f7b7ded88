/*
 * Checks three tasks on their own: a worker loading a file, an entry removed from two lists, and a
 * back callback added to a dispatcher.
 */
package app.tasks

import activity.Dispatcher
import android.net.Uri
import androidx.fragment.app.L_2
import loader.BaseLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    @Test
    fun pendingWorkerLoadsTheFileItNames() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "data").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val loader = BaseLoader(context)
        // Pending is set first so the test can see the task clear it after loading.
        val worker = loader.Worker().apply { pending = true }
        TaskRunnable(worker, 9, Uri.fromFile(file)).run()
        assertArrayEquals(byteArrayOf(1, 2, 3), loader.data)
        assertFalse(worker.pending)
    }

    @Test
    fun operationIsRemovedFromBothLists() {
        val gone = L_2.b_2()
        val kept = L_2.b_2()
        // The removed entry sits at different positions in the two lists, and removal works in
        // both.
        val operations = L_2().apply { b += listOf(gone, kept); c += listOf(kept, gone) }
        TaskRunnable(operations, 15, gone).run()
        assertEquals(listOf(kept) to listOf(kept), operations.b to operations.c)
    }

    @Test
    fun backEventReachesTheCallbackAdded() {
        var backs = 0
        val dispatcher = Dispatcher()
        TaskRunnable(dispatcher, 16, activity.Callback { backs++ }).run()
        // The added callback runs only when the dispatcher itself receives a back event.
        dispatcher.onBackInvoked()
        assertEquals(1, backs)
    }
}
