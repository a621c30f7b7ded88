package connection

import android.os.Handler
import protocol.Packet
import protocol.State

/** Sends each packet through the transport it was made with. */
class Connection(private val transport: protocol.Handler, val handler: Handler) {
    var state = State.DISCONNECTED

    fun send(packet: Packet) = transport.handle(packet)
}
