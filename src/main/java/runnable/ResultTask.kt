/*
 * Runs one action picked by opcode: a result to a callback, or a packet sent on a connection.
 * Other opcodes do nothing.
 */
package runnable

import callback.ResultCallback
import connection.Connection
import protocol.Packet

class ResultTask(val target: Any?, val opcode: Int, val argument: Any?) : Runnable {

    override fun run() {
        when (opcode) {
            4 -> (target as ResultCallback).onResult(argument)
            13 -> (target as Connection).send(argument as Packet)
        }
    }
}
