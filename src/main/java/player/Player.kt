/*
 * Playback types: window timelines merged into one period map, period ids, playback info, pending
 * updates and the player. The player keeps the last info, fields for a pending batch, and one
 * timeline per slot. applyUpdate stores the new info before telling the event listener, so the
 * listener already sees it in lastInfo. It passes on the discontinuity flag, reason and position
 * it was given.
 */
package player

import media.Timeline

class PlaylistTimeline(val windows: Array<Timeline>) :
    Timeline(windows.fold(emptyMap()) { periods, window -> periods + window.periods })

data class MediaPeriodId(val periodUid: Any, private val ad: Boolean = false) {
    fun isAd() = ad
}

class PlaybackInfo(val timeline: Timeline, val mediaPeriodId: MediaPeriodId, val positionUs: Long)

class InternalPlayer {
    class PendingUpdate(val count: Int, val replace: Boolean, val value: Any?, val info: PlaybackInfo)
}

/** What an event listener is told: the info and, for an applied update, its discontinuity. */
class Update(
    val info: PlaybackInfo? = null,
    val discontinuity: Boolean = false,
    val reason: Any? = null,
    val positionUs: Long = 0L
)

interface EventListener {
    fun onUpdate(update: Update)
    fun onError(error: Exception)
    fun onFrame(update: Update)
    fun onTag(tag: String)
}

class PlayerListener(val owner: Player)

class Player(val eventListener: EventListener, val slots: List<Slot>, var lastInfo: PlaybackInfo) {
    var pendingCount = 0
    var pendingValue: Any? = null
    var pendingUpdated = false
    var pendingWindowIndex = -1
    var pendingPositionUs = 0L
    val period = Timeline.Period()

    class Slot {
        var timeline: Timeline? = null
    }

    fun applyUpdate(
        info: PlaybackInfo,
        changeReason: Int,
        positionDiscontinuity: Boolean,
        discontinuityReason: Any?,
        discontinuityPositionUs: Long,
        windowIndex: Int,
        seeked: Boolean
    ) {
        lastInfo = info
        eventListener.onUpdate(Update(info, positionDiscontinuity, discontinuityReason, discontinuityPositionUs))
    }
}
