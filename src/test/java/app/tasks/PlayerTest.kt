/*
 * Checks how pending playback updates are batched and applied to a Player, and how task and
 * renderer events reach its EventListener. The listener records each call as a name and argument
 * pair, in order. The shared playing info has one window, whose period "p" lasts 500_000
 * microseconds, at position 2_000_000.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import host.Host
import host.PlayerTask
import media.Timeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import player.EventListener
import player.InternalPlayer
import player.MediaPeriodId
import player.PlaybackInfo
import player.Player
import player.PlayerListener
import player.PlaylistTimeline
import player.Update
import render.Renderer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val heard = mutableListOf<Pair<String, Any>>()
    private val listener = object : EventListener {
        override fun onUpdate(update: Update) { heard += "update" to update }
        override fun onError(error: Exception) { heard += "error" to error }
        override fun onFrame(update: Update) { heard += "frame" to update }
        override fun onTag(tag: String) { heard += "tag" to tag }
    }
    private val id = MediaPeriodId("p")
    private val window = Timeline(mapOf("p" to 500_000L))
    private val playing = PlaybackInfo(PlaylistTimeline(arrayOf(window)), id, 2_000_000)

    /**
     * Each player starts with the given number of empty slots and the given pending update count.
     */
    private fun player(last: PlaybackInfo, slots: Int = 1, pending: Int = 1) =
        Player(listener, List(slots) { Player.Slot() }, last).apply { pendingCount = pending }

    private fun update(player: Player, info: PlaybackInfo, replace: Boolean = true) {
        // Each pending update counts as one and carries the reason "seek" along with the given
        // info.
        TaskRunnable(player, 4, InternalPlayer.PendingUpdate(1, replace, "seek", info)).run()
    }

    @Test
    fun lastUpdateOfABatchAppliesTheReplacementWithItsDiscontinuity() {
        // With two updates pending, the first is held and nothing is heard yet.
        val player = player(PlaybackInfo(Timeline(), id, 0), pending = 2)
        update(player, playing)
        assertEquals(listOf<Any>(), heard)
        // The second, though not a replacement, closes the batch and applies the info held from
        // the first.
        update(player, playing, replace = false)
        assertSame(window, player.slots[0].timeline)
        assertSame(playing, player.lastInfo)
        val applied = heard.single().second as Update
        // The expected 2_500_000 equals the 2_000_000 position plus the period's 500_000 duration.
        assertEquals(listOf(playing, true, "seek", 2_500_000L),
            listOf(applied.info, applied.discontinuity, applied.reason, applied.positionUs))
    }

    @Test
    fun updateRulesForPositionsWindowsAndEmptyTimelines() {
        update(player(playing), playing)
        val same = heard.single().second as Update
        // Updating to the info already held gives no discontinuity and the fixed position value
        // asserted.
        assertEquals(false to -9223372036854775807L, same.discontinuity to same.positionUs)

        val twoSlots = player(playing, slots = 2)
        // Two slots against a one-window playlist fail with IllegalArgumentException before any
        // slot gets a timeline.
        assertThrows(IllegalArgumentException::class.java) { update(twoSlots, playing) }
        assertNull(twoSlots.slots[0].timeline)

        val emptied = player(playing).apply { pendingWindowIndex = 3; pendingPositionUs = 7 }
        // An empty timeline resets the pending window index to -1 and the pending position to 0.
        update(emptied, PlaybackInfo(Timeline(), id, 0))
        assertEquals(-1 to 0L, emptied.pendingWindowIndex to emptied.pendingPositionUs)
    }

    @Test
    fun playerTaskAndRendererEventsReachTheEventListener() {
        val owner = PlayerListener(player(playing))
        val update = Update()
        val error = Exception()
        TaskRunnable(PlayerTask(owner, null), 5, update).run()
        TaskRunnable(PlayerTask(owner, null), 6, error).run()
        TaskRunnable(Renderer(owner), 13, update).run()
        TaskRunnable(Renderer(owner), 14, "title").run()
        // Each target and opcode pair reaches a different listener method, in call order.
        assertEquals(listOf("update" to update, "error" to error, "frame" to update, "tag" to "title"), heard)
    }

    @Test
    fun hostEventReachesTheEventListenerThroughTheHandlerOnly() {
        val owner = PlayerListener(player(playing))
        val update = Update()
        // With a null handler the event is dropped. With the main handler it is posted and arrives
        // after idling.
        for (handler in listOf(null, Handler(Looper.getMainLooper()))) {
            TaskRunnable(host.Listener.Bound(host.Listener(PlayerTask(owner, handler))), 7, Host.Event(update)).run()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("update" to update), heard)
    }
}
