/*
 * A manager maps subscription names to subscriptions. Each subscription tracks its state and
 * builds its own subscribe packet.
 */
package subscription

import android.os.Handler
import client.SubscriptionState
import errors.ProtocolException
import protocol.Packet

class Manager(val connection: Any, val handler: Handler) {
    val subscriptions = mutableMapOf<String, Subscription>()
}

class Subscription(val name: String, val error: ((ProtocolException) -> Unit)? = null) {
    var state = SubscriptionState.NEW
        private set

    fun setState(state: SubscriptionState) {
        this.state = state
    }

    fun buildSubscribe(): Packet {
        // An empty name throws here instead of giving a packet with an empty body.
        if (name.isEmpty()) throw ProtocolException("A subscription needs a name")
        return Packet("SUBSCRIBE", name)
    }
}
