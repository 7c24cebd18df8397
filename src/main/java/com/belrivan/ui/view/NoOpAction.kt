/*
 * Shared no-argument function whose invoke returns at once without effect.
 */
package com.belrivan.ui.view

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
