/*
 * Contract for components that respond to a retry request through onRetry.
 */
package app.viewmodel

interface Refreshable {
    fun onRetry()
}
