/*
 * A message handler interface, its text message, and subscription states.
 */
package client

interface Client {
    fun handle(message: Message)
}

class Message(val body: String)

enum class SubscriptionState { NEW, SUBSCRIBE_SENT, FAILED }
