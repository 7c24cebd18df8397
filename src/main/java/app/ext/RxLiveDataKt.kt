package app.ext

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import e.b.h_2
import e.b.i0.f_2
import e.b.z
import io.reactivex.disposables.Disposable

/**
 * postValue lets the reset run from any thread; observers see it later on the main thread.
 */
private fun resetLoading(data: MediatorLiveData<Boolean>) {
    data.postValue(false)
}

/**
 * successful is written with setValue, so this callback must run on the main thread.
 */
fun <T> h_2<T>.doAsyncLiveData(successful: MutableLiveData<T>, error: f_2<Throwable>,
                               data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .z({ successful.value = it }, error)

fun <T> h_2<T>.doAsyncSubscribe(successful: f_2<T>, error: f_2<Throwable>,
                                data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .z(successful, error)

/**
 * successful is written with setValue, so this callback must run on the main thread.
 */
fun <T> z<T>.doAsyncSingleLiveData(successful: MutableLiveData<T>, error: f_2<Throwable>,
                                   data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .p({ successful.value = it }, error)

fun <T> z<T>.doAsyncSingleSubscribe(successful: f_2<T>, error: f_2<Throwable>,
                                    data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .p(successful, error)

fun <T> h_2<T>.workAsync(): h_2<T> = this
    .D(e.b.o0.a.c())
    .v(e.b.f0.b.a.a())

/**
 * True is posted before work starts, and false only when show is true, so with show false the flag
 * is never touched.
 */
private fun <T> h_2<T>.preSubscribe(data: MediatorLiveData<Boolean>?, show: Boolean): h_2<T> {
    if (show) {
        data?.postValue(show)
    }

    return workAsync()
        .h {
            if (show) {
                data?.let { resetLoading(it) }
            }
        }
}

fun <T> z<T>.workAsync(): z<T> = this
    .r(e.b.o0.a.c())
    .n(e.b.f0.b.a.a())

private fun <T> z<T>.preSubscribe(data: MediatorLiveData<Boolean>?, show: Boolean): z<T> {
    if (show) {
        data?.postValue(show)
    }

    return workAsync()
        .g { _, _ ->
            if (show) {
                data?.let { resetLoading(it) }
            }
        }
}
