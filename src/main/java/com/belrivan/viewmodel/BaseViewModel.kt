/*
 * Base view model that gives subclasses applySchedulers extensions. These subscribe Flowables and
 * Observables on the io scheduler and deliver their results on the Android main thread.
 */
package com.belrivan.viewmodel

import android.app.Application
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseViewModel(application: Application) : app.viewmodel.BaseViewModel(application) {
    /**
     * Protected extension, so only subclasses can call it on a Flowable.
     */
    protected fun <T> Flowable<T>.applySchedulers(): Flowable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    protected fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
