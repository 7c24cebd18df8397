/*
 * Prepares a clip in two FFmpeg passes, a trim and an optional reverse, each started only after
 * polling shows no FFmpeg job is running, and loads thumbnails and frames for the editor.
 * processVoomieModel and copyVoomieModel both wait, run processModel to trim when the model is
 * changed or has no output yet, wait again, then run processCopy to reverse when the model's
 * reverse flag is set. The model finally goes to modelLive or savedModelLive. Progress is split in
 * halves, the trim filling 0 to 50 and the reverse 50 to 100, kept apart by progressOffset.
 */
package com.belrivan.ui.screens.translucant.process

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.media.buildReverseCommand
import com.belrivan.media.buildTrimCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.media.getThumbnail
import com.belrivan.media.getThumbnailSeries
import com.belrivan.media.getVideoDuration
import com.belrivan.media.ioToMainFlowableTransformer
import com.belrivan.util.CrashReporter
import com.belrivan.model.VoomieMakeModel
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

class ProcessViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds whichever FFmpeg subscription started last, trim or reverse, since processCopy
     * overwrites it; resetProgress disposes it.
     */
    private var processDisposable: Disposable? = null
    private var loadDisposable: Disposable? = null
    /**
     * 50 once the reverse pass begins, 0 after resetProgress; added to half the reverse progress.
     */
    private var progressOffset = 0

    val thumbnailLive = MutableLiveData<Pair<Int, Bitmap>>()
    val modelLive = MutableLiveData<VoomieMakeModel>()
    val showProgressLD = MutableLiveData<Boolean>()
    val bitmapLive = MutableLiveData<Bitmap>()
    val progressLive = MutableLiveData<Int>()
    /**
     * Receives the model from copyVoomieModel, with voomieDuration measured from its final
     * voomiePath.
     */
    val savedModelLive = MutableLiveData<VoomieMakeModel>()
    /**
     * Fired by scheduleTimeout 10 s after a trim starts, not when processing ends.
     */
    val doneLive = MutableLiveData<Unit>()
    /**
     * Set by trim or reverse failures; polling errors do not set it.
     */
    val errorLive = MutableLiveData<Unit>()

    private fun onCopyProgress(
        thisRun: VoomieMakeModel,
        tmpOriginalPath: String,
        created: (VoomieMakeModel) -> Unit,
        voomieModel: VoomieMakeModel,
        progress: Long
    ) {
        // Reverse progress 40 gives 50 + 20 = 70, so the bar continues from where the trim left
        // it.
        progressLive.postValue((progressOffset + (progress / 2)).toInt())
        if (progress == 100L) {
            // Puts the original path back before created runs; doFinally in processCopy does the
            // same afterwards.
            thisRun.path = tmpOriginalPath
            // voomiePath now holds the reversed clip, so a later call must trim again.
            thisRun.isChanged = true
            showProgressLD.value = false
            created(voomieModel)
        }
    }

    private fun onCopyError(error: Throwable) {
        showProgressLD.postValue(false)
        errorLive.postValue(Unit)
        CrashReporter.report(error, getApplication())
    }
    
    private fun onLoadTicked(notification: Notification<*>) {
        // doOnEach calls this for every item, error and completion, so loading hides with the
        // first thumbnail.
        hideLoading()
    }
    
    private fun publishThumbnail(thumbnail: Pair<Int, Bitmap>) {
        thumbnailLive.value = thumbnail
    }
    
    private fun onProcessProgress(
        created: (VoomieMakeModel) -> Unit,
        voomieModel: VoomieMakeModel,
        thisApply: VoomieMakeModel,
        progress: Long
    ) {
        // Hidden on every tick; showProgressLD then carries the visible progress.
        hideLoading()
        // Trim progress fills only the first half: 100 gives 50, 60 gives 30.
        progressLive.value = (progress / 2).toInt()
        if (progress == 100L) {
            // created only starts the second poll, so isChanged is cleared before processCopy can
            // run.
            created(voomieModel)
            // Cleared after a successful trim, so a later call skips trimming unless voomiePath is
            // empty or a reverse has set it again.
            thisApply.isChanged = false
        }
    }
    
    private fun onProcessError(error: Throwable) {
        hideLoading()
        showProgressLD.value = false
        errorLive.value = Unit
        CrashReporter.report(error, getApplication())
    }
    
    /**
     * Second wait, between trim and reverse; func gets successFunc as its result callback, so
     * processCopy passes the finished model to the caller's callback.
     */
    private fun pollUntilNotRunning(
        func: ((VoomieMakeModel) -> Unit) -> Unit,
        successFunc: (VoomieMakeModel) -> Unit
    ) {
        addSubscription(
            Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .flatMap { tick: Long -> ffmpegRunningObservable(tick) }
                .filter { it: Boolean -> isNotRunning(it) }
                .takeUntil { it: Boolean -> alwaysTrue(it) }
                .compose(ioToMainFlowableTransformer())
                .subscribe(
                    { runSuccessFunc(func, successFunc) },
                    { onPollError(it) }
                )
        )
    }

    private fun runSuccessFunc(
        func: ((VoomieMakeModel) -> Unit) -> Unit,
        successFunc: (VoomieMakeModel) -> Unit
    ) {
        func(successFunc)
    }

    /**
     * Unlike onProcessError, this sets no errorLive and reports nothing, so a failed poll just
     * ends with the progress hidden.
     */
    private fun onPollError(error: Throwable) {
        hideLoading()
        showProgressLD.postValue(false)
    }

    private fun scheduleTimeout() {
        // posts the done signal after 10 seconds
        Handler().postDelayed(this::onTimeout, 10000)
    }

    private fun onTimeout() {
        doneLive.value = Unit
    }

    private fun processModel(voomieModel: VoomieMakeModel, created: (VoomieMakeModel) -> Unit) {
        // A trim is needed when the model changed or has no output path yet; otherwise created
        // runs at once with no timeout, progress or FFmpeg job.
        val thisRun: VoomieMakeModel? =
            if (voomieModel.isChanged || voomieModel.voomiePath.isEmpty()) voomieModel else null
        if (thisRun != null) {
            scheduleTimeout()
            // Set before the trim command is built from thisRun, so the command is built with the
            // new temp path in place.
            thisRun.voomiePath = createTempFilePath(getApplication<Application>())
            showProgressLD.value = true
            // The duration argument is in milliseconds, e.g. start 3 s and end 8 s give 5000; the
            // subscription is kept so resetProgress can dispose it.
            processDisposable =
                FfmpegProgress
                    .execute(
                        buildTrimCommand(thisRun).toTypedArray(),
                        ((thisRun.endInSec - thisRun.startInSec) *
                                1000L).toLong(), voomieModel.speed.videoFactor
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { progress ->
                            onProcessProgress(created, voomieModel, thisRun, progress)
                        }, { error ->
                            onProcessError(error)
                        }
                    )
            return
        }
        created(voomieModel)
    }

    private fun processWithCallback(
        voomieModel: VoomieMakeModel,
        callback: (VoomieMakeModel) -> Unit
    ) {
        // Each of the two steps runs only after the one before reports 100 or is skipped.
        processModel(voomieModel) { model ->
            pollUntilNotRunning({ resultFunc -> processCopy(model, resultFunc) }, {
                callback(it)
            })
        }
    }

    private fun ffmpegRunningObservable(it: Long): Publisher<Boolean> {
        return FfmpegProgress.hasReceivedStatistics()
    }

    /**
     * Same check as ffmpegRunningObservable; this copy serves the poll in processVoomieModel.
     */
    private fun ffmpegRunningObservableForPreview(it: Long): Publisher<Boolean> {
        return FfmpegProgress.hasReceivedStatistics()
    }

    /**
     * Same check again; this copy serves the poll in copyVoomieModel.
     */
    private fun ffmpegRunningObservableForCopy(it: Long): Publisher<Boolean> {
        return FfmpegProgress.hasReceivedStatistics()
    }

    private fun isNotRunning(it: Boolean): Boolean {
        return !it
    }

    private fun isNotRunningForModel(it: Boolean): Boolean {
        return !it
    }

    private fun isNotRunningForCopy(it: Boolean): Boolean {
        return !it
    }

    // no cond just as takeTil trigger
    private fun alwaysTrue(it: Boolean): Boolean {
        return true
    }

    /**
     * Ends the poll in processVoomieModel at the first value that passes the filter.
     */
    private fun alwaysTrueForPreview(it: Boolean): Boolean {
        return true
    }

    private fun alwaysTrueForCopy(it: Boolean): Boolean {
        return true
    }

    override fun onCleared() {
        // Stops thumbnail loading, then resetProgress cancels any FFmpeg job and its subscription.
        loadDisposable?.dispose()
        resetProgress()
        super.onCleared()
    }

    /**
     * running is always false here, since the filter passes only false values.
     */
    private fun onModelNotRunning(
        voomieModel: VoomieMakeModel,
        running: Boolean
    ) {
        processWithCallback(voomieModel, {
            modelLive.value = it
        })
    }

    private fun onCopyNotRunning(
        voomieModel: VoomieMakeModel,
        running: Boolean
    ) {
        processWithCallback(voomieModel, {
            // Measured from voomiePath after both passes, so it reflects the trimmed and possibly
            // reversed clip.
            it.voomieDuration = it.voomiePath.getVideoDuration()
            savedModelLive.value = it
        })
    }


    fun processVoomieModel(voomieModel: VoomieMakeModel) {
        showLoading()
        Flowable.interval(1000L, TimeUnit.MILLISECONDS)
            .flatMap { tick: Long -> ffmpegRunningObservableForPreview(tick) }
            .filter { it: Boolean -> isNotRunningForModel(it) }
            .takeUntil { it: Boolean -> alwaysTrueForPreview(it) }
            .let { runAsyncCallback(it, Consumer {
                onModelNotRunning(voomieModel, it)
            }) }
    }

    private fun processCopy(voomieModel: VoomieMakeModel, created: (VoomieMakeModel) -> Unit) {
        // Set before the reverse runs so its progress lands in the upper half.
        progressOffset = 50
        // Without a reverse there is no second pass, so progress jumps straight to 100.
        if (voomieModel.reverse) {
            progressLive.postValue(50)
        } else {
            progressLive.postValue((50 * 2))
        }
        // in reverse mode, keep the original path and reverse the current clip into a new temp file
        val thisRun: VoomieMakeModel? = if (voomieModel.reverse) voomieModel else null
        val disposable =
            if (thisRun != null) {
                // Saved so path can be restored, since path temporarily names the trimmed clip
                // while the reverse command is built.
                val tmpOriginalPath = thisRun.path
                thisRun.path = thisRun.voomiePath
                thisRun.voomiePath = createTempFilePath(getApplication<Application>())
                FfmpegProgress
                    .execute(
                        buildReverseCommand(thisRun).toTypedArray(),
                        ((thisRun.endInSec - thisRun.startInSec) * 1000L).toLong(),
                        voomieModel.speed.videoFactor
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    // A failed or cancelled reverse puts the original back too.
                    .doFinally { thisRun.path = tmpOriginalPath }
                    .subscribe(
                        { progress ->
                            onCopyProgress(thisRun, tmpOriginalPath, created, voomieModel, progress)
                        }, { error ->
                            onCopyError(error)
                        }
                    )
            } else null
        // Only a started reverse replaces processDisposable; without one the trim subscription
        // stays there.
        disposable?.let { processDisposable = it }
        // No reverse means the model is done as it is and goes straight to created.
        if (disposable == null) {
            showProgressLD.postValue(false)
            created(voomieModel)
        }
    }

    /**
     * Same waits and passes as processVoomieModel, but the result also gets its duration and goes
     * to savedModelLive.
     */
    fun copyVoomieModel(voomieModel: VoomieMakeModel) {
        showLoading()
        Flowable.interval(1000L, TimeUnit.MILLISECONDS)
            .flatMap { tick: Long -> ffmpegRunningObservableForCopy(tick) }
            .filter { it: Boolean -> isNotRunningForCopy(it) }
            .takeUntil { it: Boolean -> alwaysTrueForCopy(it) }
            .let { runAsyncCallback(it, Consumer {
                onCopyNotRunning(voomieModel, it)
            }) }
    }

    fun cancelLoad() {
        loadDisposable?.dispose()
    }

    fun loadThumbnail(path: String, durationMs: Long, count: Int) {
        // Stops the previous series so its thumbnails don't mix with this one.
        cancelLoad()
        showLoading()
        loadDisposable = getThumbnailSeries(path, durationMs, count)
            .compose(ioToMainFlowableTransformer())
            .doOnEach(this::onLoadTicked)
            .subscribe(
                {
                    publishThumbnail(it)
                }, errorHandler
            )
    }

    fun loadBitmap(path: String, timeMs: Long) {
        runAsyncLiveData(getThumbnail(path, timeMs),
            bitmapLive
        )
    }

    /**
     * Cancels any FFmpeg job and drops its subscription, then zeroes both progress fields; it sets
     * values directly, so call it from the main thread.
     */
    fun resetProgress() {
        FfmpegProgress.cancel()
        processDisposable?.dispose()
        processDisposable = null
        showProgressLD.value = false
        progressLive.value = 0
        progressOffset = 0
    }

    companion object
}
