/*
 * Failure raised when a packet cannot be built, such as a subscription with an empty name.
 */
package errors

class ProtocolException(message: String) : Exception(message)
