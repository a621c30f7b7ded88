/*
 * Wiring between a host and a player: a task holds a player listener and an optional handler.
 */
package host

import android.os.Handler
import player.PlayerListener
import player.Update

class Host {
    interface Sink

    class Event(val update: Update)
}

class PlayerTask(val playerListener: PlayerListener, val handler: Handler?)

class Listener(val playerTask: PlayerTask) {
    class Bound(val owner: Listener) : Host.Sink
}
