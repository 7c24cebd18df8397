/*
 * Runs Flowables and Singles with the work on the io scheduler and the results on the main thread,
 * and can drive a Boolean loading LiveData. preSubscribe posts true before subscribing and posts
 * false when the stream ends. Results go into a MutableLiveData or a Consumer, errors go to the
 * supplied Consumer, and each helper returns the Disposable for the caller to clear.
 */
package app.ext

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable

private fun resetLoading(data: MediatorLiveData<Boolean>) {
    data.postValue(false)
}

/**
 * Setting the value directly is allowed here because workAsync delivers results on the main
 * thread.
 */
fun <T> Flowable<T>.doAsyncLiveData(successful: MutableLiveData<T>, error: Consumer<Throwable>,
                               data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .subscribe({ successful.value = it }, error)

fun <T> Flowable<T>.doAsyncSubscribe(successful: Consumer<T>, error: Consumer<Throwable>,
                                data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .subscribe(successful, error)

fun <T> Single<T>.doAsyncSingleLiveData(successful: MutableLiveData<T>, error: Consumer<Throwable>,
                                   data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .subscribe({ successful.value = it }, error)

fun <T> Single<T>.doAsyncSingleSubscribe(successful: Consumer<T>, error: Consumer<Throwable>,
                                    data: MediatorLiveData<Boolean>?, show: Boolean): Disposable = this
    .preSubscribe(data, show)
    .subscribe(successful, error)

fun <T> Flowable<T>.workAsync(): Flowable<T> = this
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

/**
 * With show true and a non-null data, true is posted at call time, before any subscription. A null
 * data or show false skips all loading updates.
 */
private fun <T> Flowable<T>.preSubscribe(data: MediatorLiveData<Boolean>?, show: Boolean): Flowable<T> {
    if (show) {
        data?.postValue(show)
    }

    return workAsync()
        .doFinally {
            if (show) {
                data?.let { resetLoading(it) }
            }
        }
}

fun <T> Single<T>.workAsync(): Single<T> = this
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

private fun <T> Single<T>.preSubscribe(data: MediatorLiveData<Boolean>?, show: Boolean): Single<T> {
    if (show) {
        data?.postValue(show)
    }

    // doOnEvent fires on success or on error, and either one clears the flag.
    return workAsync()
        .doOnEvent { _, _ ->
            if (show) {
                data?.let { resetLoading(it) }
            }
        }
}
