/*
 * Connection states, a packet handler and a typed text packet.
 */
package protocol

enum class State { CONNECTED, DISCONNECTED }

fun interface Handler {
    fun handle(packet: Packet)
}

data class Packet(val type: String, val body: String)
