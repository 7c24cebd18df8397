/*
 * Shared Long callback that ignores its argument and does nothing.
 */
package com.belrivan.ui.view

internal object NoOpLongConsumer : (Long) -> Unit {
    override fun invoke(p1: Long) {
    }
}
