/*
 * Backs the voomie library screen. loadVoomies queries the stored videos and publishes them newest
 * first. importVoomie checks a picked video, then either copies it straight to the cache or runs
 * an ffmpeg trim that reports progress. Results reach the UI through LiveData: voomies for the
 * list, importStatus for check outcomes, progress and processing during a trim, selectedVoomie for
 * a finished trim, and done ten seconds after a trim starts. savedVoomieItem is shared between the
 * save paths and loadVoomies, so a new file stays listed until the query returns it.
 */
package com.belrivan.ui.screens.bluetb.library

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.belrivan.VApp
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.util.fitToScreen
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.model.VoomieMakeModel
import com.belrivan.model.VoomieModel
import com.belrivan.media.buildTrimCommand
import com.belrivan.media.createTempFilePath
import com.belrivan.filepath.UriFileResolver
import com.belrivan.media.defaultIntervalMs
import com.belrivan.media.getDisplayHeight
import com.belrivan.media.getDisplayWidth
import com.belrivan.media.getVideoDuration
import com.belrivan.media.getVoomieCacheFile
import com.belrivan.media.getVoomieVideos
import com.belrivan.media.isVideoFile
import com.belrivan.media.logDebug
import com.belrivan.media.logError
import com.belrivan.media.updateCheckedStates
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class VoomieListViewModel(application: Application) : BaseViewModel(application) {

    val voomies = MutableLiveData<List<VoomieModel>>()

    val importStatus = MutableLiveData<VideoCheckResult>()
    val selectedVoomie = MutableLiveData<VoomieModel>()
    val progress = MutableLiveData<Int>()

    val processing = MutableLiveData<Boolean>()

    private var processingDisposable: Disposable? = null
    val done = MutableLiveData<Unit>()

    fun loadVoomies() {
        runSingleCallback(Single.just { getApplication<VApp>() }
            .map {
                // Matching is by path only; once a queried row has the saved item's path, the
                // saved reference is cleared and not added again.
                val all = getVoomieVideos(getApplication()).toMutableSet()
                // Keep the locally saved voomie until the query lists it
                savedVoomieItem?.let { saved ->
                    if (all.none { it.path == saved.path }) {
                        all.add(saved)
                    } else savedVoomieItem = null
                }
                // Newest first by date; updateCheckedStates runs on the sorted list before it is
                // published.
                val list = all.sortedByDescending { it.date }
                updateCheckedStates(list)
                list
            }
            , Consumer { list -> voomies.value = list })
    }

    /**
     * A landscape source always goes through ffmpeg, e.g. 1920x1080 is processed while 1080x1920
     * is not.
     */
    private fun isTrimNeeded(w: Long, h: Long) = w > h
    /**
     * The long side is checked against 1920 and the short side against 1080 in either orientation:
     * 1080x1920 passes, 1440x2560 fails and is processed.
     */
    private fun isSupportedResolution(w: Long, h: Long) = max(w, h) <= 1920 && min(w, h) <= 1080

    fun importVoomie(context: Context, contentUri: Uri) {
        // If the URI can't be mapped to a file path, the method returns without setting
        // importStatus.
        val path = UriFileResolver.getPathFromUri(context, contentUri) ?: return
        // Read only once the format check has passed: a file that is not media can't be probed.
        val duration by lazy { path.getVideoDuration() }

        // validateVoomie sets importStatus itself on failure; the lazy duration is evaluated there
        // at most once and reused below.
        if (!validateVoomie(path) { duration }) return
        val lastModified = File(path).lastModified()
        val w = path.getDisplayWidth()
        val h = path.getDisplayHeight()

        // Only a portrait file within the size limits is copied as is; every other file is sent to
        // ffmpeg.
        if (isTrimNeeded(w, h) || !isSupportedResolution(w, h)) {
            startProcessing(path, context, duration)
        } else {
            saveVoomieLocally(path, duration, lastModified)
        }
    }

    /**
     * Publishes processing=true, starts the done timer and reloads the list before the trim runs
     * on the io scheduler; results come back on the main thread because they write LiveData with
     * setValue.
     */
    private fun startProcessing(path: String, context: Context, duration: Long) {
        val model = buildVoomieModel(path, context, duration)
        processing.value = true
        scheduleDone()
        processingDisposable = null
        loadVoomies()
        processingDisposable = Flowable.just(Unit)
            .flatMap { _ ->
                model.voomiePath = createTempFilePath(context)
                // The temp output path is created only when the stream is subscribed; execute
                // receives the duration and speed factor and emits progress values.
                FfmpegProgress.execute(
                    buildTrimCommand(model).toTypedArray(), duration, model.speed.videoFactor
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress ->
                this@VoomieListViewModel.progress.value = progress.toInt()
                // A value of exactly 100 marks completion: the cached copy is reported, the list
                // is reloaded and processing is cleared. Every other value is only logged.
                if (progress == 100L) {
                    getVoomieCacheFile(getApplication(), model) { savedPath ->
                        // Kept for loadVoomies too: a scan that ends after this would drop the row.
                        selectedVoomie.value = VoomieModel(savedPath, duration, File(savedPath.orEmpty()).lastModified())
                            .also { savedVoomieItem = it }
                    }
                    // A scan read before the save can be delivered after it: the list is read again.
                    loadVoomies()
                    processing.value = false
                } else {
                    progress.logDebug("Processing %")
                }
            }, { throwable ->
                throwable.logError("Processing error")
                // After an error the stream ends, so no further progress arrives; processing is
                // cleared and PROCESSING_FAILED is reported.
                processing.value = false
                importStatus.value = VideoCheckResult.PROCESSING_FAILED
            })
    }

    private fun saveVoomieLocally(path: String, duration: Long, lastModified: Long) {
        // The model carries only voomiePath here; unlike buildVoomieModel, it sets no duration or
        // trim range.
        runSingleCallback(Single.just(VoomieMakeModel().apply {
            this.voomiePath = path
        })
            .map { model ->
                getVoomieCacheFile(getApplication<VApp>(), model)
            }
            , Consumer { file ->
                savedVoomieItem = VoomieModel(file?.path, duration, lastModified)
                // savedVoomieItem keeps the source file's lastModified rather than the cached
                // copy's, and it shows up on the next loadVoomies.
                importStatus.value = VideoCheckResult.SUCCESS
            })
    }

    private fun scheduleDone() {
        // Handler() binds to the calling thread's looper; done fires 10000 ms after a trim starts,
        // whether or not the trim has finished.
        Handler().postDelayed({
            done.value = Unit
        }, 10000)
    }

    private fun validateVoomie(path: String, duration: () -> Long): Boolean {
        return when {
            // Format is checked first, so duration() is never invoked for a non-video path.
            !isVideoFile(path) -> {
                importStatus.value = VideoCheckResult.INVALID_FORMAT
                false
            }
            !isDurationValid(duration()) -> {
                importStatus.value = VideoCheckResult.INVALID_DURATION
                false
            }
            else -> true
        }
    }

    private fun isDurationValid(duration: Long): Boolean {
        val minDuration = 3000L
        // Inclusive range in milliseconds: 3000 passes, while 2999 fails, as does anything above
        // defaultIntervalMs.
        return duration in minDuration..defaultIntervalMs
    }

    private fun buildVoomieModel(path: String, context: Context, duration: Long): VoomieMakeModel {
        return VoomieMakeModel().apply {
            this.path = path
            val videoWidth = path.getDisplayWidth().toInt()
            val videoHeight = path.getDisplayHeight().toInt()
            fitToScreen(context, videoWidth, videoHeight)
            this.duration = duration
            // Output is muted and covers the clip from 0 s.
            this.isMute = true
            this.startInSec = 0F
            // Uses whole seconds via integer division, so 7500 ms gives 7.0 and a trailing
            // fraction of a second is dropped.
            this.endInSec = (duration / TimeUnit.SECONDS.toMillis(1)).toFloat()
        }
    }

    /**
     * Disposing stops both progress and error callbacks, so processing has to be cleared here;
     * selectedVoomie and importStatus are left as they were.
     */
    fun cancelProcessing() {
        processing.value = false
        processingDisposable?.dispose()
        processingDisposable = null
    }


    /**
     * Written by saveVoomieLocally and merged into the list by loadVoomies.
     */
    private var savedVoomieItem: VoomieModel? = null

    /**
     * Disposes an unfinished trim so its callbacks no longer write this view model's LiveData.
     */
    override fun onCleared() {
        processingDisposable?.dispose()
        processingDisposable = null
        super.onCleared()
    }
}
