/*
 * Throws IllegalStateException carrying the message when the condition is false.
 */
package checks

object Preconditions {
    fun checkState(condition: Boolean, message: String?) {
        if (!condition) throw IllegalStateException(message)
    }
}
