package app.shape

/**
 * What a touch did to a text overlay: DRAG and SCALE_ROTATE select it, EDIT_TEXT is a tap on it.
 */
class ShapeEvent(val style: Style, val action: TouchAction)
