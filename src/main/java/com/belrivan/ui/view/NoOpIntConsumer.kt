/*
 * Shared Int callback that ignores its argument and does nothing.
 */
package com.belrivan.ui.view

internal object NoOpIntConsumer : (Int) -> Unit {
    override fun invoke(p1: Int) {
    }
}
