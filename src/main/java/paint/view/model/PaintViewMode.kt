package paint.view.model

/**
 * What a touch does on the paint view: draw with the pen or erase.
 */
enum class PaintViewMode {
    DRAW,
    ERASE
}
