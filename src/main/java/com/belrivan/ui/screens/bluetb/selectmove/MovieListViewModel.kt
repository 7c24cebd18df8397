/*
 * Loads the device's videos through getMediaVideos, newest first, and publishes them in
 * moviesLiveData. It then probes each item's duration and audio flag and notifies that item.
 * getMovies starts the chain through runSingleCallback, onMoviesLoaded publishes the result, and
 * loadMediaInfo hands the per-item stream to runAsyncCallback.
 */
package com.belrivan.ui.screens.bluetb.selectmove

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.belrivan.VApp
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.media.getMediaVideos
import com.belrivan.media.getDurationAndHasAudio
import com.belrivan.model.MoveModel
import io.reactivex.Flowable
import io.reactivex.Single

class MovieListViewModel(application: Application) : BaseViewModel(application) {

    val moviesLiveData = MutableLiveData<List<MoveModel>>()

    /**
     * Probes each published movie for its duration and audio flag, then notifies that item's row
     * through notifyDuration.
     */
    private fun loadMediaInfo() {
        val source = Flowable.fromIterable(moviesLiveData.value.orEmpty()).map(::withMediaInfo)
        runAsyncCallback(source, ::notifyDuration)
    }

    private fun withMediaInfo(model: MoveModel): MoveModel {
        // Mutates the very instance held in moviesLiveData, so the published list sees the new
        // duration and hasAudio without being republished.
        val (duration, hasAudio) = getDurationAndHasAudio(model.path)
        model.duration = duration
        model.hasAudio = hasAudio
        return model
    }

    private fun notifyDuration(model: MoveModel) {
        model.notifyDuration()
    }

    /**
     * The most recently added movie comes first.
     */
    private fun loadAllMovies(app: () -> VApp): List<MoveModel> {
        return getMediaVideos(getApplication())
                .sortedByDescending(MoveModel::dateAdded)
    }

    private fun onMoviesLoaded(movies: List<MoveModel>) {
        // Must be set before loadMediaInfo, which reads moviesLiveData.value; swapping the two
        // lines would probe the previous list or none.
        moviesLiveData.value = movies
        loadMediaInfo()
    }

    fun getMovies() {
        val source = Single.just { getApplication<VApp>() }.map(::loadAllMovies)
        runSingleCallback(source, ::onMoviesLoaded)
    }

}
