/*
 * Adds LiveData observers that never pass null to the callback; observeSingle also clears each
 * value once it has been delivered.
 */
package com.belrivan.media

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

fun <T> LiveData<T>.observeSafely(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner) {
        it?.let {
            observer.invoke(it)
        }
    }
}

fun <T> MutableLiveData<T>.observeSingle(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner) {
        it?.apply {
            observer.invoke(it)
            // Clearing dispatches null again, and the null check above ignores it.
            value = null
        }
    }
}
