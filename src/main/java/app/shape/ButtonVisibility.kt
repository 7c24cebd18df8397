/*
 * Two values naming whether a button is shown or hidden.
 */
package app.shape

enum class ButtonVisibility {
    SHOW_BUTTON,
    HIDE_BUTTON
}
