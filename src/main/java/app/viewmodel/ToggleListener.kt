/*
 * Callback that receives the new enabled state when something is toggled.
 */
package app.viewmodel

interface ToggleListener {
    fun onToggled(isEnabled: Boolean)
}
