package app.shape

/**
 * Whether the selector holds a shape when it is entered or left.
 */
enum class SelectorState {
    SELECTED,
    NOT_SELECTED
}
