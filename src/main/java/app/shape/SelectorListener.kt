/*
 * Callback for entering and leaving a selector, given the area and the selector state.
 */
package app.shape

interface SelectorListener {

    fun onSelectorEntered(
        area: SelectorArea,
        selectorState: SelectorState
    )

    fun onSelectorExited(
        area: SelectorArea,
        selectorState: SelectorState
    )
}
