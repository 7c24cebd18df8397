/*
 * Loads video frames into LiveData and, once no FFmpeg job is running, burns the model's doodles
 * into a new clip. Thumbnail series go through the single disposable field, so a new load or
 * cancelThumbnailLoad stops the previous one, while single frames use runAsyncLiveData.
 * startVoomieProcess shows loading, polls FfmpegProgress until it reports no statistics, then
 * hands off to voomieProcess. voomieProcess either runs an overlay command into a temp file or
 * keeps the make model's path, and the finished model is published on previewVoomieLD.
 */
package com.belrivan.ui.screens.translucant.doodles

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.media.buildOverlayCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.media.getThumbnail
import com.belrivan.media.getThumbnailSeries
import com.belrivan.media.ioToMainFlowableTransformer
import com.belrivan.media.logError
import com.belrivan.editor.model.VoomieEditorModel
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

class EditViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the latest pair from getThumbnailSeries; it is set with value, so only from the main
     * thread.
     */
    private val thumbnailLive = MutableLiveData<Pair<Int, Bitmap>>()
    fun getThumbnailLiveData(): MutableLiveData<Pair<Int, Bitmap>> {
        return thumbnailLive
    }

    private val originalBitmapLive = MutableLiveData<Bitmap>()
    fun getOriginalBitmapLiveData(): MutableLiveData<Bitmap> {
        return originalBitmapLive
    }

    private val previewBitmapLive = MutableLiveData<Bitmap>()
    fun getPreviewBitmapLiveData(): MutableLiveData<Bitmap> {
        return previewBitmapLive
    }

    /**
     * Set only when processing finishes; by then the model's editedVoomiePath names the clip to
     * show.
     */
    val previewVoomieLD = MutableLiveData<VoomieEditorModel?>()

    /**
     * Tracks only the thumbnail series; overlay and polling subscriptions go through
     * addSubscription instead.
     */
    private var disposable: Disposable? = null

    private fun publishThumbnail(thumbnail: Pair<Int, Bitmap>) {
        thumbnailLive.value = thumbnail
    }

    /**
     * The overlay runs only when there is a make model and at least one doodle; in any other case
     * the clip is used as is, created runs at once and loading is hidden.
     */
    private fun voomieProcess(voomieEditorModel: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        val makeModel = voomieEditorModel.voomieMakeModel
        if (makeModel != null) {
            if (voomieEditorModel.doodles.isNotEmpty()) {
                voomieEditorModel.editedVoomiePath = createTempFilePath(getApplication<Application>())
                // The second argument is the trimmed span in milliseconds: start 3 s and end 8 s
                // give 5000.
                FfmpegProgress.execute(
                    buildOverlayCommand(voomieEditorModel).toTypedArray(),
                    ((makeModel.endInSec - makeModel.startInSec) * 1000L).toLong(),
                    makeModel.speed.videoFactor
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { progress ->
                            if (progress == 100L) {
                                // On error the progress is hidden and the error reported; created
                                // is never called.
                                created(voomieEditorModel)
                                // Loading stays shown through the partial progress values and
                                // hides only after created has run at 100.
                                hideLoading()
                            }
                        }, { error ->
                            error.logError()
                            hideLoading()
                            errorHandler.accept(error)
                        }
                    )
                    .also { addSubscription(it) }
                // Returning here keeps the fallback below from replacing editedVoomiePath and
                // calling created before the overlay is done.
                return
            }
        }
        voomieEditorModel.editedVoomiePath = voomieEditorModel.voomieMakeModelPath
        created(voomieEditorModel)
        hideLoading()
    }

    /**
     * The tick value is ignored; each tick subscribes to hasReceivedStatistics again and flatMap
     * merges what it emits.
     */
    private fun ffmpegRunningObservable(it: Long): Publisher<Boolean> {
        return FfmpegProgress.hasReceivedStatistics()
    }

    private fun isNotRunning(it: Boolean): Boolean {
        return !it
    }

    private fun alwaysTrue(it: Boolean): Boolean {
        return true
    }

    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }

    fun cancelThumbnailLoad() {
        // The field keeps the disposed instance; disposing it again later does nothing.
        disposable?.dispose()
    }

    /**
     * Same frame fetch as loadOriginalBitmap, but into previewBitmapLive, so a preview never
     * replaces the original bitmap.
     */
    fun loadPreview(path: String, timeMs: Long) {
        runAsyncLiveData(
            getThumbnail(path, timeMs), previewBitmapLive
        )
    }

    fun loadOriginalBitmap(path: String, timeMs: Long) {
        runAsyncLiveData(
            getThumbnail(path, timeMs), originalBitmapLive
        )
    }

    fun loadThumbnail(path: String, durationMs: Long, count: Int) {
        // Stopping the previous series first keeps pairs from two loads from mixing in
        // thumbnailLive.
        cancelThumbnailLoad()
        disposable = getThumbnailSeries(path, durationMs, count)
            .compose(ioToMainFlowableTransformer())
            .subscribe(
                { thumbnail ->
                    publishThumbnail(thumbnail)
                }, errorHandler
            )
    }

    /**
     * The model is captured now but only read once the poll ends, so changes made to it in between
     * are used.
     */
    fun startVoomieProcess(voomieEditorModel: VoomieEditorModel) {
        showLoading()
        // Checks FfmpegProgress.hasReceivedStatistics once a second, with the first check after 1 s. The first
        // false passes the filter and ends the stream, so onRunningFinished runs at most once,
        // after any current FFmpeg job has stopped.
        addSubscription(
            Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .flatMap { tick: Long -> ffmpegRunningObservable(tick) }
                .filter { it: Boolean -> isNotRunning(it) }
                .takeUntil { it: Boolean -> alwaysTrue(it) }
                .compose(ioToMainFlowableTransformer())
                .subscribe(
                    {
                        onRunningFinished(voomieEditorModel)
                    },
                    {
                        onRunningCheckError(it)
                    }
                )
        )
    }

    /**
     * Wraps the publish step as the created callback that voomieProcess calls when the clip is
     * ready.
     */
    private fun onRunningFinished(voomieEditorModel: VoomieEditorModel) {
        voomieProcess(voomieEditorModel, {
            previewVoomieLD.value = it
        })
    }

    /**
     * Polling errors hide the progress and go to errorHandler.
     */
    private fun onRunningCheckError(error: Throwable) {
        hideLoading()
        errorHandler.accept(error)
    }
}
