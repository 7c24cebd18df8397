package com.belrivan.ui.screens.translucant.gifs

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.media.buildGifCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.media.getThumbnail
import com.belrivan.media.getThumbnailSeries
import com.belrivan.media.ioToMainFlowableTransformer
import com.belrivan.util.ImageDownloadCallback
import com.belrivan.util.downloadImage
import com.belrivan.viewmodel.BaseViewModel
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference

/**
 * Frames of the clip for the GIF editor, and its preview: the picked GIFs are fetched to files and
 * laid over the clip with FFmpeg.
 */
class GifsEditorViewModel(application: Application) : BaseViewModel(application) {

    val thumbnails = MutableLiveData<Pair<Int, Bitmap>>()
    val previewBitmap = MutableLiveData<Bitmap>()
    val frameBitmap = MutableLiveData<Bitmap>()
    val editorModelUpdates = MutableLiveData<VoomieEditorModel?>()

    private var framesDisposable: Disposable? = null

    /** The frame at timeMs, which also starts the thumbnail row. */
    fun loadPreview(path: String, timeMs: Long) {
        runAsyncLiveData(getThumbnail(path, timeMs), frameBitmap)
    }

    /** The frame at timeMs while the timeline is scrubbed. */
    fun updatePreview(path: String, timeMs: Long) {
        runAsyncLiveData(getThumbnail(path, timeMs), previewBitmap, withLoading = false)
    }

    fun loadFrames(path: String, durationMs: Long, count: Int) {
        reset()
        framesDisposable = getThumbnailSeries(path, durationMs, count)
            .compose(ioToMainFlowableTransformer())
            .subscribe({ thumbnails.value = it }, errorHandler)
    }

    /** Stops the running thumbnail series. */
    fun reset() {
        framesDisposable?.dispose()
    }

    /**
     * Works on a copy, so the editor's model keeps the clip's own path: its GIFs are fetched, then
     * overlaid, and the copy with the new clip is posted once FFmpeg reports 100.
     */
    fun previewModel(model: VoomieEditorModel) {
        val preview = model.copy()
        val makeModel = preview.voomieMakeModel ?: return
        showLoading()
        addSubscription(
            Flowable.fromIterable(preview.gifs)
                .concatMapSingle { download(it) }
                .toList()
                .flatMapPublisher {
                    preview.editedVoomiePath = createTempFilePath(getApplication())
                    FfmpegProgress.execute(
                        buildGifCommand(preview).toTypedArray(),
                        ((makeModel.endInSec - makeModel.startInSec) * 1000L).toLong(),
                        makeModel.speed.videoFactor
                    )
                }
                .filter { it == 100L }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    editorModelUpdates.value = preview
                }, {
                    hideLoading()
                    errorHandler.accept(it)
                })
        )
    }

    /** Fetches the GIF of the view's media to a file (Glide, so started on the main thread). */
    private fun download(gif: GifModel): Single<GifModel> = Single.create { emitter ->
        val url = gif.gifView?.media?.images?.original?.gifUrl
            ?: return@create emitter.onError(FileNotFoundException("gif"))
        val callback = object : ImageDownloadCallback {
            override fun onDownloaded(file: File) {
                gif.gifLocalPath = file.path
                emitter.onSuccess(gif)
            }

            override fun onFailed() {
                emitter.tryOnError(FileNotFoundException(url))
            }
        }
        // downloadImage holds the callback weakly: the emitter keeps it until the answer comes.
        emitter.setCancellable { callback.hashCode() }
        getApplication<Application>().downloadImage(url, WeakReference(callback))
    }
}
