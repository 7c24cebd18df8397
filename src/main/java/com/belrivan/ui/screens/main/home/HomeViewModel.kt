package com.belrivan.ui.screens.main.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.media.getVoomieVideos
import com.belrivan.model.VoomieModel
import io.reactivex.Single

/**
 * ViewModel for [HomeFragment].
 *
 * Loads the user's Voomie video list and exposes it as LiveData.
 * Every loaded video is marked as selected.
 */
class HomeViewModel(
    application: Application,
) : BaseViewModel(application) {

    /** Loaded videos paired with the flag passed to [loadItems]. */
    val wallpapers = MutableLiveData<Pair<List<VoomieModel>, Boolean>>()

    /**
     * The flag travels with the list to the observer. False continues the turn-on flow with the
     * set-wallpaper prompt, and true only refreshes the saved names.
     */
    fun loadItems(wallpapersPreviouslySet: Boolean) {
        runSingleLiveData(
            Single.just(Unit)
                .map { loadVoomies(it) }
                .map { pairWithSetState(wallpapersPreviouslySet, it) },
            wallpapers,
        )
    }

    /**
     * The set drops equal duplicates. Every video is then marked selected and sorted newest date
     * first.
     */
    private fun loadVoomies(unit: Unit): List<VoomieModel> =
        getVoomieVideos(getApplication()).toMutableSet().onEach { it.isSelected = true }.sortedByDescending { it.date }

    private fun pairWithSetState(wallpapersPreviouslySet: Boolean, list: List<VoomieModel>): Pair<List<VoomieModel>, Boolean> = Pair(list, wallpapersPreviouslySet)
}
