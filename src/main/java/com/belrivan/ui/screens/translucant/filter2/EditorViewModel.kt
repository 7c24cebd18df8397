/*
 * Builds an edited video in stages and reports each result and its progress through LiveData. A
 * save first runs GPUMp4Composer to apply the chosen filter, then runPreview chains gif download
 * and overlay, doodle overlay and text overlay. Each FFmpeg stage reads the previous stage's
 * output through editedVoomiePath and writes a fresh temp file. Overall progress is split into
 * quarters: the filter fills 0–25, and each later stage adds its own 0–100 divided by 4 to
 * progressBase. isProcessForPreview, set by the save entry that ran last, picks the loading
 * indicator and decides whether the result is posted as the model or as a prepared file path.
 */
package com.belrivan.ui.screens.translucant.filter2

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.belrivan.VApp
import com.belrivan.error.NoConnectionException
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.filter.FilterType
import com.belrivan.media.ImageSaver
import com.belrivan.media.buildGifCommand
import com.belrivan.media.buildOverlayCommand
import com.belrivan.media.buildTextCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.media.applyFilter as getBitmapWithFilterApplied
import com.belrivan.media.getThumbnail
import com.belrivan.media.getThumbnailSeries
import com.belrivan.media.ioToMainFlowableTransformer
import com.belrivan.media.ioToMainSingleTransformer
import com.belrivan.media.isOnline
import com.belrivan.media.prepareCacheFile
import com.belrivan.media.logDebug
import com.belrivan.media.logError
import com.belrivan.model.Maybe
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.model.ifSome
import com.belrivan.model.toMaybe
import com.belrivan.util.ImageDownloadCallback
import com.belrivan.util.downloadImage
import com.daasuu.gpuv.composer.GPUMp4Composer
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * errorHandler, loading, errorMessage, addSubscription and the run*LiveData helpers are not
 * declared here and come from BaseViewModel.
 */
class EditorViewModel(application: Application) : BaseViewModel(application) {

    val bitmapLD: MutableLiveData<Bitmap> = MutableLiveData()
    val thumbnailLD: MutableLiveData<Bitmap> = MutableLiveData()
    /**
     * Receives the single frame produced by applyFilter, not the filtered video.
     */
    val filteredBitmap: MutableLiveData<Bitmap> = MutableLiveData()
    /**
     * Set by loadPreview with each pair the thumbnail series emits.
     */
    val indexedBitmapLD: MutableLiveData<Pair<Int, Bitmap>> = MutableLiveData()
    /**
     * Posted only at the end of a final save, with the path that prepareCacheFile hands back.
     */
    val preparedPathLD: MutableLiveData<String> = MutableLiveData()

    /**
     * Posted only at the end of a preview save.
     */
    val modelLD: MutableLiveData<VoomieEditorModel> = MutableLiveData()
    /**
     * Indicator for final saves only; preview saves use loading instead.
     */
    val showProgressLD: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Overall 0–100 progress, posted only when isProcessForPreview is false.
     */
    val progressLD: MutableLiveData<Int> = MutableLiveData()

    /**
     * Start of the current stage's quarter: 25 for gifs, 50 for doodles and 75 for texts.
     */
    private var progressBase: Int = 0
    /**
     * Shared by every callback of the running save, so a new save call changes how any save still
     * in progress reports.
     */
    private var isProcessForPreview: Boolean = false
    /**
     * Holds only the loadPreview series; pipeline subscriptions go through addSubscription.
     */
    private var disposable: Disposable? = null
    private val modelSubject: Consumer<VoomieEditorModel> = Consumer { postModel(it) }

    /**
     * Kept so releaseResources can cancel a filter run that is still encoding.
     */
    private var filterTask: GPUMp4Composer? = null

    fun applyFilter(
        context: Context,
        bitmap: Bitmap,
        filterType: FilterType
    ) {
        // Doing the work inside map delays it until runSingleLiveData subscribes, instead of
        // running it at call time.
        val single = Single.just(Unit)
            .map { getBitmapWithFilterApplied(context, bitmap, filterType) }
        runSingleLiveData(single, filteredBitmap)
    }

    fun saveFiltersForPreview(voomieEditorModel: VoomieEditorModel) {
        // The mode must be set before saveFilters, because the listener and every later stage read
        // it.
        isProcessForPreview = true
        saveFilters(voomieEditorModel, createTempFilePath(VApp.instance))
    }

    fun saveFiltersFinal(voomieEditorModel: VoomieEditorModel) {
        isProcessForPreview = false
        saveFilters(voomieEditorModel, createTempFilePath(VApp.instance))
    }

    private fun saveFilters(voomieEditorModel: VoomieEditorModel, outputPath: String) {
        // When offline, the method stops before any indicator is shown or any work starts.
        if (!VApp.instance.isOnline()) {
            errorHandler.accept(NoConnectionException())
            return
        }
        // The filter reads voomieMakeModelPath and writes outputPath; a null input path throws
        // here.
        val task = GPUMp4Composer(voomieEditorModel.voomieMakeModelPath!!, outputPath)
            .filter(
                FilterType.createFilterSource(
                    voomieEditorModel.currentFilterType,
                    VApp.instance
                )
            )
            .listener(object : GPUMp4Composer.Listener {
                // A failed filter still continues the pipeline, with editedVoomiePath left as it
                // was, so later stages start from that path or from voomiePath.
                override fun onFailed(exception: Exception) {
                    "saveFilters onFailed()".logError()
                    runPreview(voomieEditorModel)
                }

                override fun onCompleted() {
                    "saveFilters onCompleted()".logDebug()
                    // Setting this makes the gif stage read the filtered file rather than the
                    // source.
                    voomieEditorModel.editedVoomiePath = outputPath
                    runPreview(voomieEditorModel)
                }

                override fun onProgress(progress: Double) {
                    "saveFilters onProgress = $progress".logDebug()
                    // A progress of 0.6 posts 0.6 / 4 * 100 = 15, so the filter stage fills the
                    // first quarter.
                    progressLD.takeUnless { isProcessForPreview }?.postValue((progress / 4 * 100).toInt())
                }
            }
            )

        // The matching hide calls use the same takeUnless ?: choice, so they turn off whichever
        // indicator was turned on here.
        if (isProcessForPreview) showLoading() else showProgressLD.value = true
        filterTask = task.start()

    }

    fun loadThumbnail(path: String, start: Long) {
        // Reads the same frame as loadBitmap but delivers it to thumbnailLD.
        runAsyncLiveData(getThumbnail(path, start), thumbnailLD)
    }

    fun loadBitmap(path: String, start: Long) {
        runAsyncLiveData(getThumbnail(path, start), bitmapLD)
    }

    fun loadPreview(path: String, durationMs: Long, count: Int) {
        // Stops the previous series so its frames cannot arrive after the new request's frames.
        disposeSubscription()
        disposable = getThumbnailSeries(path, durationMs, count)
            .compose(ioToMainFlowableTransformer())
            .subscribe({
                indexedBitmapLD.value = it
            }, errorHandler)

    }

    /**
     * Disposes only the thumbnail series and leaves the save pipeline running.
     */
    fun disposeSubscription() {
        disposable?.dispose()
    }

    /**
     * Each stage's completion callback sets progressBase for the next stage, then starts it. A
     * stage that fails calls reportFailure and never calls its callback, so the stages after it do
     * not run.
     */
    private fun runPreview(voomieEditorModel: VoomieEditorModel) {
        progressBase = 25
        downloadGifs(voomieEditorModel) { withGifs ->
            progressBase = 50
            runFFmpeg({ resultFunc -> applyDoodles(withGifs, resultFunc) }) { withDoodles ->
                progressBase = 75
                runFFmpeg({ resultFunc -> applyTexts(withDoodles, resultFunc) }) { result ->
                    (showProgressLD.takeUnless { isProcessForPreview } ?: loading)
                        .postValue(false)
                    // Delivery goes through postModel, which picks the output by mode.
                    modelSubject.accept(result)
                }
            }
        }
    }

    /**
     * All gifs load at the same time, and the list of results is discarded because loadGif writes
     * gifLocalPath on each GifModel. An empty gif list still emits an empty list and continues.
     * One failed gif stops the whole save.
     */
    private fun downloadGifs(voomieEditorModel: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        val subscription = Flowable.fromIterable(voomieEditorModel.gifs)
            .flatMapSingle { loadGif(it) }
            .toList()
            .compose(ioToMainSingleTransformer())
            .subscribe(
                {
                    // The gif overlay waits on runFFmpeg's polling before applyGifs starts.
                    runFFmpeg({ resultFunc -> applyGifs(voomieEditorModel, resultFunc) }, created)
                },
                { reportFailure(it) }
            )
        addSubscription(subscription)
    }

    /** A failed step hides the progress and reports its error. */
    private fun reportFailure(error: Throwable) {
        (showProgressLD.takeUnless { isProcessForPreview } ?: loading)
            .postValue(false)
        // The message may be null when the Throwable carries none.
        errorMessage.postValue(error.message)
    }

    /**
     * Emits exactly one item per gif: the model with gifLocalPath set, Maybe.None if it has no url
     * or view to load from or the copy failed, or an error if the download fails or times out.
     */
    private fun loadGif(gifModel: GifModel): Single<Maybe<GifModel>> {
        // A callback-based download is adapted into a Single, and the emitter's isDisposed checks
        // stop a second terminal event once one has been sent.
        return Single.create<Maybe<GifModel>> { emitter: SingleEmitter<Maybe<GifModel>> ->
            val url: String? =
                gifModel.gifView?.media?.images?.original?.gifUrl
            val context: Context? = gifModel.gifView?.context

            // Without a url or context there is nothing to load: the gif keeps any local path.
            if (url == null || context == null) {
                // None counts as success, so the gif is skipped without failing the batch.
                emitter.onSuccess(Maybe.None)
                return@create
            }

            var loadImageFileListenerWR: WeakReference<ImageDownloadCallback>? = null
            var timerDisposable: Disposable? = null

            // fails the load when the gif doesn't arrive in time
            timerDisposable = startTimer {
                loadImageFileListenerWR?.clear()
                loadImageFileListenerWR = null
                "Error loading gif".logError()
                if (!emitter.isDisposed) emitter.onError(NoConnectionException())
            }

            loadImageFileListenerWR =
                WeakReference(object :
                    ImageDownloadCallback {
                    override fun onDownloaded(file: File) {

                        // Stopping the timer first keeps it from failing a Single that already has
                        // its file.
                        timerDisposable?.takeUnless { it.isDisposed }?.run {
                            dispose()
                            timerDisposable = null
                        }

                        // A copy that fails still succeeds as None, so a bad copy does not stop
                        // the other gifs.
                        saveGif(file)
                            .ifSome {
                                gifModel.gifLocalPath = it
                                if (!emitter.isDisposed) emitter.onSuccess(gifModel.toMaybe())
                            }
                            ?: run {
                                "Error saving gif".logError()
                                if (!emitter.isDisposed) emitter.onSuccess(Maybe.None)
                            }
                    }

                    override fun onFailed() {

                        timerDisposable?.takeUnless { it.isDisposed }?.run {
                            dispose()
                            timerDisposable = null
                        }

                        "Error loading gif".logError()
                        // A download failure fails the whole batch through downloadGifs' error
                        // branch.
                        if (!emitter.isDisposed) emitter.onError(NoConnectionException())
                    }

                })


            // downloadImage holds the callback weakly: the emitter keeps it until the answer comes.
            val callback = loadImageFileListenerWR?.get()
            emitter.setCancellable { callback.hashCode() }
            // The weak reference is passed on; the strong reference lives in the cancellable
            // above.
            context.downloadImage(url, loadImageFileListenerWR)

        }.observeOn(Schedulers.io())
    }

    /**
     * Copies the loaded gif into a new gif file.
     */
    private fun saveGif(file: File): Maybe<String> {
        // Stays None unless the copy completes.
        var result: Maybe<String> = Maybe.None
        // Each call creates a new GIF file, so every loaded gif gets its own copy.
        val newFile = ImageSaver.createImageFile(
            getApplication<VApp>(),
            imageFormat = ImageSaver.ImageFormat.GIF
        )
        try {
            FileOutputStream(newFile).use { output ->
                FileInputStream(file).use { input ->
                    val inputChannel = input.channel
                    val outputChannel = output.channel
                    // The copy asks for the whole input, from position 0 up to its current size.
                    inputChannel.transferTo(0, inputChannel.size(), outputChannel)
                }
            }
            result = newFile.path.toMaybe()
        } catch (e1: FileNotFoundException) {
            e1.logError()
        } catch (e2: IOException) {
            e2.logError()
        }
        return result
    }

    private fun applyDoodles(voomieEditorModel: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        // Doodles without a bitmap file are dropped, and the stage runs only if at least one
        // remains.
        val doodlePaths = voomieEditorModel.doodles.mapNotNull {
            it.doodleBitmapFilePath
        }
        // The stage is skipped when no doodle path remains or voomieMakeModel is null. In that
        // case the ?: run branch credits the stage's full quarter and continues.
        voomieEditorModel.takeIf { doodlePaths.isNotEmpty() }?.voomieMakeModel?.apply {
            // voomiePath is pointed at the previous stage's output so the overlay builds on it,
            // and editedVoomiePath gets a fresh file for this stage's output. The original path is
            // put back once FFmpeg reaches 100 or fails.
            val originalPath = voomiePath
            //replace path from already edited video clip
            voomieEditorModel.editedVoomiePath?.let {
                voomiePath = it
            }
            voomieEditorModel.editedVoomiePath = createTempFilePath(getApplication<VApp>())

            // The duration is passed in milliseconds: a clip with startInSec 2 and endInSec 9
            // gives 7000.
            val task = FfmpegProgress.execute(
                buildOverlayCommand(voomieEditorModel).toTypedArray(),
                ((endInSec - startInSec) * 1000L).toLong(),
                voomieEditorModel.voomieMakeModel!!.speed.videoFactor
            )
            task.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it: Long? ->
                    progressLD.takeUnless { isProcessForPreview }?.postValue((it!! / 4 + progressBase).toInt())
                    // The next stage starts only when an exact 100 arrives. Earlier values only
                    // update progress.
                    if (it != null && it == 100L) {
                        voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                        created(voomieEditorModel)
                        // isChanged is cleared only after a stage completes with an exact 100.
                        isChanged = false
                    }

                }, {
                    it.logDebug()
                    voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                    // created is not called, so the remaining stages are abandoned.
                    reportFailure(it)
                })
        } ?: run {
            // With progressBase 50 this posts 75, the same value a completed stage reaches with
            // 100 / 4 + 50.
            progressLD.takeUnless { isProcessForPreview }?.postValue(progressBase + 25)
            created(voomieEditorModel)
        }
    }

    /**
     * This stage runs right after the gifs are downloaded and saved, so its input is the filter
     * output or the source.
     */
    private fun applyGifs(voomieEditorModel: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {

        val gifPaths = voomieEditorModel.gifs.mapNotNull {
            it.gifLocalPath
        }

        // Only gifs that loadGif gave a local path count. If every load returned None, the stage
        // is skipped.
        voomieEditorModel.takeIf { gifPaths.isNotEmpty() }?.voomieMakeModel?.apply {
            // This path is restored after success or failure, so voomiePath keeps pointing at the
            // source clip.
            val originalPath = voomiePath
            //replace path from already edited video clip
            voomieEditorModel.editedVoomiePath?.let {
                voomiePath = it
            }
            // The output goes to a new temp file, so the previous stage's file is read, not
            // overwritten.
            voomieEditorModel.editedVoomiePath = createTempFilePath(getApplication<VApp>())

            val task = FfmpegProgress.execute(
                buildGifCommand(voomieEditorModel).toTypedArray(),
                ((endInSec - startInSec) * 1000L).toLong(),
                voomieEditorModel.voomieMakeModel!!.speed.videoFactor
            )
            task.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it: Long? ->
                    progressLD.takeUnless { isProcessForPreview }?.postValue((it!! / 4 + progressBase).toInt())
                    if (it != null && it == 100L) {
                        voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                        created(voomieEditorModel)
                        isChanged = false
                    }

                }, {
                    it.logDebug()
                    voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                    reportFailure(it)
                })
        } ?: run {
            progressLD.takeUnless { isProcessForPreview }?.postValue(progressBase + 25)
            created(voomieEditorModel)
        }
    }

    /**
     * Unlike the other two overlay stages, this one checks texts directly rather than a list of
     * file paths.
     */
    private fun applyTexts(voomieEditorModel: VoomieEditorModel, created: (VoomieEditorModel) -> Unit) {
        voomieEditorModel.takeIf { it.texts.isNotEmpty() }?.voomieMakeModel?.apply {
            val originalPath = voomiePath
            //replace path from already edited video clip
            voomieEditorModel.editedVoomiePath?.let {
                voomiePath = it
            }
            voomieEditorModel.editedVoomiePath = createTempFilePath(getApplication<VApp>())

            // This is the last stage. Its output path in editedVoomiePath is what postModel uses
            // for a final save.
            val task = FfmpegProgress.execute(
                buildTextCommand(voomieEditorModel).toTypedArray(),
                ((endInSec - startInSec) * 1000L).toLong(),
                voomieEditorModel.voomieMakeModel!!.speed.videoFactor
            )
            task.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s: Long? ->
                    progressLD.takeUnless { isProcessForPreview }?.postValue((s!! / 4 + progressBase).toInt())
                    if (s != null && s == 100L) {
                        voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                        created(voomieEditorModel)
                        isChanged = false
                    }

                }, { e1 ->
                    e1.logDebug()
                    voomieEditorModel.voomieMakeModel?.voomiePath = originalPath
                    reportFailure(e1)
                })
        } ?: run {
            progressLD.takeUnless { isProcessForPreview }?.postValue(progressBase + 25)
            created(voomieEditorModel)
        }
    }

    /**
     * In final mode, a model whose editedVoomiePath is null posts nothing.
     */
    private fun postModel(voomieEditorModel: VoomieEditorModel) {
        //check if this is a preview mode
        if (isProcessForPreview) modelLD.postValue(voomieEditorModel) else {
            (voomieEditorModel.editedVoomiePath)?.let { loadBitmapPath(it) }
        }
    }

    /**
     * The prepared path arrives through a callback, which is why postValue is used here.
     */
    private fun loadBitmapPath(path: String) {
        prepareCacheFile(getApplication<VApp>(), path) {
            preparedPathLD.postValue(it)
        }
    }

    /**
     * Resources are released before the base class clears its own state.
     */
    override fun onCleared() {
        releaseResources()
        super.onCleared()
    }

    private fun releaseResources() {
        // Only the filter task is cancelled here; FFmpeg stages started after it are not.
        filterTask?.cancel()
        filterTask = null
        showProgressLD.value = false
        progressLD.value = 0
        // Stops the thumbnail series started by loadPreview.
        disposable?.dispose()
    }

    /**
     * The timeout callback runs once, 30000 ms after subscription, unless the returned Disposable
     * is disposed first.
     */
    private fun startTimer(onTimeout: () -> Unit): Disposable {
        return Single.timer(30000L, TimeUnit.MILLISECONDS)
            .compose(ioToMainSingleTransformer())
            .subscribe { _ ->
                onTimeout.invoke()
            }

    }

    /**
     * Polls every second until FFmpeg is no longer running,
     * then calls [func] with [successFunc].
     */
    private fun runFFmpeg(
        func: ((VoomieEditorModel) -> Unit) -> Unit,
        successFunc: (VoomieEditorModel) -> Unit
    ) {
        // The first check comes one second after subscription. takeUntil { true } completes the
        // stream after the first false passes the filter, so func runs exactly once. An error
        // hides the indicator but posts no error message.
        val subscription = Flowable.interval(DELAY_1_SEC, TimeUnit.MILLISECONDS)
            .flatMap { FfmpegProgress.hasReceivedStatistics() }
            .filter { it.not() }
            .takeUntil { true }
            .compose(ioToMainFlowableTransformer())
            .subscribe(
                { func(successFunc) },
                {
                    (showProgressLD.takeUnless { isProcessForPreview } ?: loading)
                        .postValue(false)
                }
            )
        addSubscription(subscription)
    }

    companion object {
        /**
         * A value in milliseconds, passed with TimeUnit.MILLISECONDS.
         */
        private const val DELAY_1_SEC = 1000L
    }

}
