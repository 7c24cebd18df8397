/*
 * Subscribes upstream work on the io scheduler and delivers results on the Android main thread,
 * optionally driving a loading flag. subscribeWithLoading sets the flag through preSubscribe,
 * applies ioToMainObservable and clears the flag on the first event.
 */
package com.belrivan.media

import androidx.lifecycle.MediatorLiveData
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

fun <T : Any> Observable<T>.subscribeWithLoading(
    successful: Consumer<T>,
    error: Consumer<Throwable>,
    loading: MediatorLiveData<Boolean>? = null,
    isShowProgress: Boolean = true,
): Disposable {

    return this.preSubscribe(loading, isShowProgress).subscribe(successful, error)

}

private fun MediatorLiveData<Boolean>.hideOrShowProgress(loading: Boolean) {
    this.value = loading

}

private fun MediatorLiveData<Boolean>.hideProgress() {
    this.value = false
}

private fun <T : Any> Observable<T>.preSubscribe(
    loading: MediatorLiveData<Boolean>?,
    isShowProgress: Boolean = true
): Observable<T> {
    // This runs on the caller's thread before subscription, and setValue requires the main thread.
    // Passing isShowProgress as false just writes false.
    loading?.hideOrShowProgress(isShowProgress)
    return compose(ioToMainObservable<T>())
        .doOnEach { loading?.hideProgress() }
}

fun <T> ioToMainFlowableTransformer(): FlowableTransformer<T, T> {
    return FlowableTransformer<T, T> { inObservable ->
        inObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> ioToMainObservable(): ObservableTransformer<T, T> {
    return ObservableTransformer<T, T> { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
}

fun <T> ioToMainSingleTransformer(): SingleTransformer<T, T> {
    return SingleTransformer<T, T> { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
}
