/*
 * ifSome runs its block only on Some and otherwise yields null; toMaybe maps null to None.
 */
package com.belrivan.model

inline fun <T, R> Maybe<T>.ifSome(block: (value: T) -> R): R? {
    return when (this) {
        is Maybe.Some -> block(value)
        else -> null
    }
}

fun <T : Any> T?.toMaybe(): Maybe<T> {
    return when (this) {
        null -> Maybe.None
        else -> Maybe.Some(this)
    }
}
