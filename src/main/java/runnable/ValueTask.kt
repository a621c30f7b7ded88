/*
 * Picks one delivery by opcode: a processing error to a callback, a host event's update to the
 * player's event listener, or a protocol error to a subscription's error handler if it has one.
 * Other opcodes do nothing.
 */
package runnable

import app.tasks.ProcessingException
import callback.ResultCallback
import errors.ProtocolException
import host.Host
import host.PlayerTask
import subscription.Subscription

class ValueTask(val target: Any?, val opcode: Int, val argument: Any?) : Runnable {

    override fun run() {
        when (opcode) {
            6 -> (target as ResultCallback).onError(argument as ProcessingException)
            7 -> (target as PlayerTask).playerListener.owner.eventListener.onUpdate((argument as Host.Event).update)
            12 -> (target as Subscription).error?.invoke(argument as ProtocolException)
        }
    }
}
