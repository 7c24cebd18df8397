package com.belrivan.util

/**
 * Extension function to convert milliseconds to seconds as a Float.
 * Divides the Long value by 1000 to get seconds, returning a Float for precision.
 *
 * Usage example:
 * ```kotlin
 * val milliseconds = 5000L
 * val seconds = milliseconds.millisToSeconds() // Returns 5.0f
 * ```
 */
fun Long.millisToSeconds(): Float = this.toFloat() / 1000
