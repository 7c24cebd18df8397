/*
 * Emits a tick into progress every second while started, and the preview screen uses each tick as
 * a cue to refresh its seek bar. startTicker replaces any running subscription, and stopTicker or
 * onCleared ends it.
 */
package com.belrivan.ui.screens.fullscreen.callback

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class PreviewViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds the tick count, which restarts from 0 on every startTicker call.
     */
    val progress: MutableLiveData<Long> = MutableLiveData()
    private var progressDisposable: Disposable? = null

    fun startTicker() {
        progressDisposable?.dispose()
        progressDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe({ progress.postValue(it) }, {
                // Ticker errors are ignored
            })
    }

    fun stopTicker() {
        progressDisposable?.dispose()
    }

    override fun onCleared() {
        stopTicker()
        super.onCleared()
    }

    companion object

}
