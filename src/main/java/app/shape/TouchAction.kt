/*
 * Gesture kinds a touch can resolve to, from no action through to editing or deleting text.
 */
package app.shape

enum class TouchAction {
    NO_ACTION,
    DRAG,
    SCALE_ROTATE,
    MULTI_TOUCH,
    EDIT_TEXT,
    DELETE_TEXT
}
