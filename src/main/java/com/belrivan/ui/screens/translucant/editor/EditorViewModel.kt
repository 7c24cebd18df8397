/*
 * Backs the video text editor by loading thumbnails into LiveData and exporting the edited video.
 * beginEditTimer checks FfmpegProgress.hasReceivedStatistics once a second. On the first false
 * result it hands the model to exportModel, and the exported model is published through
 * editorModel. exportModel either renders the texts with FfmpegProgress into a new temp file or
 * reuses the source path. The thumbnail-series and timer subscriptions are kept in fields, so a
 * new series can replace the old one and onCleared can dispose both.
 */
package com.belrivan.ui.screens.translucant.editor

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.media.buildTextCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.media.getThumbnail
import com.belrivan.media.getThumbnailSeries
import com.belrivan.media.ioToMainFlowableTransformer
import com.belrivan.media.logDebug
import com.belrivan.viewmodel.BaseViewModel
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit

class EditorViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Hides the loading indicator as soon as the series subscription starts, not when the last
     * bitmap arrives.
     */
    private fun onSubscribeStart(subscription: Subscription) {
        hideLoading()
    }

    /**
     * Kept so that a new series or onCleared can stop the running one.
     */
    private var thumbnailDisposable: Disposable? = null
    private var timerDisposable: Disposable? = null

    /**
     * Assigns through setValue, which LiveData allows only on the main thread.
     */
    private fun postIndexedBitmap(indexed: Pair<Int, Bitmap>) {
        indexedBitmap.value = indexed
    }

    /**
     * Calls created once the output exists or no rendering is needed, then hides loading; a failed
     * render goes to onExportError instead.
     */
    private fun exportModel(model: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        model.voomieMakeModel?.run {
            if (model.texts.isEmpty()) {
                null
            } else {
                // Assigned before buildTextCommand receives the model, so the command is built
                // from a model that already holds the new path.
                model.editedVoomiePath = getApplication<Application>().run {
                    createTempFilePath(this)
                }
                // The duration in milliseconds comes from the trim window; for example, a start of
                // 2 and an end of 7 seconds give 5000.
                FfmpegProgress
                    .execute(
                        buildTextCommand(model).toTypedArray(),
                        ((endInSec - startInSec) * 1000).toLong(),
                        model
                            .voomieMakeModel!!.speed
                            .videoFactor
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ progress -> onExportProgress(created, model, progress) },
                        { error -> onExportError(error) })
                    .also { addSubscription(it) }
            }
        } ?: run {
            // Without texts the source video is used unchanged
            model.editedVoomiePath = model.voomieMakeModelPath
            // Also reached when voomieMakeModel is null, because the safe-call run then yields
            // null.
            created(model)
            hideLoading()
        }

    }

    private fun onExportProgress(
        created: (VoomieEditorModel) -> Unit,
        model: VoomieEditorModel,
        progress: Long?
    ) {
        // Only a value of exactly 100 completes the export; intermediate and null values are
        // ignored.
        if (progress == 100L) {
            created(model)
            hideLoading()
        }
    }

    /**
     * Hides loading before reporting, so the indicator does not stay up after a failed render.
     */
    private fun onExportError(e: Throwable) {
        e.logDebug()
        hideLoading()
        errorHandler.accept(e)
    }

    /**
     * Loading stays visible until the export finishes or fails. The always-true takeUntil ends
     * polling after the first value that passes the filter, so the export starts only once.
     */
    fun beginEditTimer(model: VoomieEditorModel) {
        showLoading()
        // Polls once a second and continues with the first false result only
        timerDisposable = Flowable.interval(1000, TimeUnit.MILLISECONDS)
            .flatMap { ffmpegRunning(it) }
            .filter { isNotRunning(it) }
            .takeUntil(Predicate { alwaysTrue(it) })
            .compose(ioToMainFlowableTransformer())
            .subscribe({ running ->
                startExport(model, running)
            }, { e ->
                onOpenError(e)
            })
    }

    private fun ffmpegRunning(tick: Long) = FfmpegProgress.hasReceivedStatistics()

    private fun isNotRunning(running: Boolean) = !running

    private fun alwaysTrue(running: Boolean) = true

    /**
     * running is always false here, because the filter lets only false values through.
     */
    private fun startExport(model: VoomieEditorModel, running: Boolean) {
        exportModel(model) { editorModel.value = it }
    }

    private fun onOpenError(e: Throwable) {
        hideLoading()
        errorHandler.accept(e)
    }

    /**
     * Stops the current series; loadThumbnailSeries calls this first, so two series never write
     * into indexedBitmap at once.
     */
    fun cancelThumbnail() {
        thumbnailDisposable?.dispose()
    }

    fun loadEndThumbnail(path: String, timeMs: Long) {
        runAsyncLiveData(
            getThumbnail(path, timeMs), endBitmap
        )
    }

    fun loadStartThumbnail(path: String, timeMs: Long) {
        runAsyncLiveData(
            getThumbnail(path, timeMs), startBitmap
        )
    }

    fun loadThumbnailSeries(path: String, durationMs: Long, thumbnailCount: Int) {
        cancelThumbnail()
        showLoading()
        thumbnailDisposable = getThumbnailSeries(path, durationMs, thumbnailCount)
            .compose(ioToMainFlowableTransformer())
            .doOnSubscribe { subscription -> onSubscribeStart(subscription) }
            .subscribe({ indexed -> postIndexedBitmap(indexed) }, errorHandler)
    }

    /**
     * Each value pairs a thumbnail's position in the series with its bitmap.
     */
    val indexedBitmap = MutableLiveData<Pair<Int, Bitmap>>()


    val startBitmap = MutableLiveData<Bitmap>()
    val endBitmap = MutableLiveData<Bitmap>()
    val editorModel = MutableLiveData<VoomieEditorModel>()

    /**
     * Export subscriptions are registered through addSubscription rather than held in these
     * fields.
     */
    override fun onCleared() {
        thumbnailDisposable?.dispose()
        timerDisposable?.dispose()
        super.onCleared()
    }
}
