/*
 * A sealed optional: the None singleton, or Some wrapping one value.
 */
package com.belrivan.model

sealed class Maybe<out T> {
    object None : Maybe<Nothing>()
    class Some<out T>(val value: T) : Maybe<T>()
}
