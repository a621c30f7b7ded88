/*
 * Checks subscribing through a Manager whose connection records every packet and whose handler
 * posts to the main looper. Error callbacks write into the same list, so sent holds both packets
 * and protocol failures. Each subscription is put in the manager's map before its task runs.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import client.Client
import client.Message
import client.SubscriptionState
import connection.Connection
import errors.ProtocolException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import protocol.Packet
import protocol.State
import subscription.Manager
import subscription.Subscription

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val sent = mutableListOf<Any>()
    private val handler = Handler(Looper.getMainLooper())
    private val connection = Connection({ sent += it }, handler).apply { state = State.CONNECTED }
    private val manager = Manager(connection, handler)

    private fun subscribe(subscription: Subscription) {
        manager.subscriptions[subscription.name] = subscription
        TaskRunnable(manager, 11, subscription).run()
    }

    @Test
    fun connectedSubscriptionSendsItsSubscribePacket() {
        val news = Subscription("news")
        subscribe(news)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Packet("SUBSCRIBE", "news")), sent)
        assertEquals(SubscriptionState.SUBSCRIBE_SENT, news.state)
    }

    @Test
    fun failedOrUnconnectedSubscriptionsSendNothing() {
        val unnamed = Subscription("") { sent += it }
        subscribe(unnamed)
        // The empty name fails packet building, so the state turns FAILED and the entry leaves the
        // map at once.
        assertEquals(SubscriptionState.FAILED, unnamed.state)
        assertEquals(mapOf<String, Subscription>(), manager.subscriptions)
        // The error callback gets the ProtocolException only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sent.single() is ProtocolException)

        subscribe(Subscription(""))
        // Without an error callback nothing is posted at all.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)

        connection.state = State.DISCONNECTED
        val later = Subscription("later")
        subscribe(later)
        shadowOf(Looper.getMainLooper()).idle()
        // While disconnected, a subscription stays NEW and no packet is sent.
        assertEquals(SubscriptionState.NEW, later.state)
        // The one entry is still the earlier exception.
        assertEquals(1, sent.size)
    }

    @Test
    fun messageReachesTheClient() {
        val message = Message("hello")
        TaskRunnable(object : Client { override fun handle(message: Message) { sent += message } }, 10, message).run()
        assertEquals(listOf(message), sent)
    }

    @Test
    fun packetReachesTheProtocolHandler() {
        val packet = Packet("PING", "")
        TaskRunnable(protocol.Handler { sent += it }, 12, packet).run()
        assertEquals(listOf(packet), sent)
    }
}
