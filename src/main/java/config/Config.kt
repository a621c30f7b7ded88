/*
 * A global mutable switch, off by default, shared by the whole process.
 */
package config

object Config {
    var COPY_EXCEPTION_STACK_TRACE = false
}
