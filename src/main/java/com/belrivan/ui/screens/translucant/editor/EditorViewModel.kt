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
     * Hides loading as soon as the thumbnail series is subscribed, before any bitmap arrives.
     */
    private fun onSubscribeStart(subscription: Subscription) {
        hideLoading()
    }

    private var thumbnailDisposable: Disposable? = null
    private var timerDisposable: Disposable? = null

    private fun postIndexedBitmap(indexed: Pair<Int, Bitmap>) {
        indexedBitmap.value = indexed
    }

    private fun exportModel(model: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        // If voomieMakeModel is null, or texts is empty so that this block yields null, the elvis
        // branch below runs.
        model.voomieMakeModel?.run {
            if (model.texts.isEmpty()) {
                null
            } else {
                model.editedVoomiePath = getApplication<Application>().run {
                    createTempFilePath(this)
                }
                // The clip length is passed in milliseconds: a start of 2 s and an end of 10 s
                // give 8000.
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
                        { e1 -> onExportError(e1) })
                    .also { addSubscription(it) }
            }
        } ?: run {
            // Without texts the source video is used unchanged
            model.editedVoomiePath = model.voomieMakeModelPath
            // Runs immediately here, while the export path waits for progress to reach 100.
            created(model)
            hideLoading()
        }

    }

    private fun onExportProgress(
        created: (VoomieEditorModel) -> Unit,
        model: VoomieEditorModel,
        progress: Long?
    ) {
        // Only exactly 100 completes the export; null and intermediate values are ignored.
        if (progress == 100L) {
            created(model)
            hideLoading()
        }
    }

    private fun onExportError(e: Throwable) {
        e.logDebug()
        hideLoading()
        errorHandler.accept(e)
    }

    fun beginEditTimer(model: VoomieEditorModel) {
        showLoading()
        // Polls once a second and continues with the first false result only
        timerDisposable = Flowable.interval(1000, TimeUnit.MILLISECONDS)
            .flatMap { exportSource(it) }
            .filter { isNotAccepted(it) }
            .takeUntil(Predicate { acceptAll(it) })
            .compose(ioToMainFlowableTransformer())
            .subscribe({ accepted ->
                openEditor(model, accepted)
            }, { e ->
                onOpenError(e)
            })
    }

    /**
     * Must return a Publisher of Boolean, because flatMap subscribes to it on every tick.
     */
    private fun exportSource(it: Long) = FfmpegProgress.hasReceivedStatistics()

    private fun isNotAccepted(it: Boolean) = !it

    private fun acceptAll(it: Boolean) = true

    /**
     * accepted is always false here, because the filter lets only false values through.
     */
    private fun openEditor(model: VoomieEditorModel, accepted: Boolean) {
        exportModel(model) { editorModel.value = it }
    }

    private fun onOpenError(e: Throwable) {
        hideLoading()
        errorHandler.accept(e)
    }

    fun cancelThumbnail() {
        thumbnailDisposable?.dispose()
    }

    fun loadEndThumbnail(path: String, l: Long) {
        runAsyncLiveData(
            getThumbnail(path, l), endBitmap
        )
    }

    fun loadStartThumbnail(path: String, l: Long) {
        runAsyncLiveData(
            getThumbnail(path, l), startBitmap
        )
    }

    fun loadThumbnailSeries(path: String, durationLong: Long, thumbnailCount: Int) {
        // Disposes the previous series so its bitmaps stop reaching indexedBitmap.
        cancelThumbnail()
        showLoading()
        thumbnailDisposable = getThumbnailSeries(path, durationLong, thumbnailCount)
            .compose(ioToMainFlowableTransformer())
            .doOnSubscribe { r1 -> onSubscribeStart(r1) }
            .subscribe({ q -> postIndexedBitmap(q) }, errorHandler)
    }

    val indexedBitmap = MutableLiveData<Pair<Int, Bitmap>>()


    val startBitmap = MutableLiveData<Bitmap>()
    val endBitmap = MutableLiveData<Bitmap>()
    val editorModel = MutableLiveData<VoomieEditorModel>()

    /**
     * Stops both the thumbnail series and the polling timer so neither posts after the ViewModel
     * is cleared.
     */
    override fun onCleared() {
        thumbnailDisposable?.dispose()
        timerDisposable?.dispose()
        super.onCleared()
    }
}
