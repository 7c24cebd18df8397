/*
 * Pairs a fixed value with mutable enabled and dismissible flags.
 */
package com.belrivan.model

open class Flagged<out T>(
    val value: T,
    var enabled: Boolean,
    var dismissible: Boolean = true
) {
}
