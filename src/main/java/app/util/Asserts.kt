/*
 * Throws AssertionError with the message when the condition is false, otherwise returns true.
 */
package app.util

@Throws(AssertionError::class)
fun ensure(condition: Boolean, message: String): Boolean {
    if (!condition) throw AssertionError(message)
    return true
}
