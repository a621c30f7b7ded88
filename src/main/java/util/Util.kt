/*
 * A read-only holder for any value, and an argument check that throws IllegalArgumentException.
 */
package util

class CaptureHolder(private val value: Any?) {
    fun value() = value
}

object Assertions {
    fun checkArgument(condition: Boolean) = require(condition)
}
