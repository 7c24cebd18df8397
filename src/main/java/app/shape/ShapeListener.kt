/*
 * Callback type whose implementers receive each ShapeEvent through onChange.
 */
package app.shape

interface ShapeListener {
    fun onChange(event: ShapeEvent)
}
