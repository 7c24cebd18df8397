package com.belrivan.ui.screens.translucant.filter

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.filter.FilterType
import com.belrivan.media.applyFilter as getBitmapWithFilterApplied
import com.belrivan.media.getThumbnail
import com.belrivan.media.logDebug
import com.belrivan.media.logError
import com.belrivan.editor.model.Filter
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.TimeUnit

/**
 * Loads one thumbnail, then emits one filtered copy of it per FilterType.
 */
class FiltersViewModel(application: Application) : BaseViewModel(application) {
    companion object {
        /**
         * One slot per filter type, so a full round of previews fits in the buffer.
         */
        private val BACKPRESSURE_BUFFER_SIZE = FilterType.values().count()

        /**
         * Renders and emits each type in enum order on the thread running the Single. One type per
         * row follows from this.
         */
        private fun applyFilters(viewModel: FiltersViewModel, context: Context, bitmap: Bitmap, unit: Unit) {
            FilterType.values().forEach {
                viewModel.publishProcessor.onNext(Filter(it, getBitmapWithFilterApplied(context, bitmap, it)))
            }
        }

        private fun onFiltersPrepared(viewModel: FiltersViewModel, unit: Unit) =
            viewModel.logDebug("prepare Filters Preview Success")

        private fun onFiltersPrepareFailed(throwable: Throwable) = throwable.logError("prepare Filters Preview Failed")
    }

    val previewBitmap = MutableLiveData<Bitmap>()
    val filtersPreviewLD = MutableLiveData<Filter>()

    // Buffers one preview per filter type until they are delivered
    private val publishProcessor = PublishProcessor.create<Filter>().apply {
        runAsyncLiveData(onBackpressureBuffer(BACKPRESSURE_BUFFER_SIZE), filtersPreviewLD)
    }

    fun loadPreview(path: String, timeMs: Long) {
        // The fragment observes previewBitmap and calls prepareFilters with the result.
        runAsyncLiveData(getThumbnail(path, timeMs), previewBitmap)
    }

    fun prepareFilters(context: Context, bitmap: Bitmap) {
        // The work sits in map, so it runs only on subscription, 100 ms after subscribing. Every
        // call emits all types again; the fragment adds a row only for a type it does not list yet.
        runSingleCallback(Single.just(Unit).map { applyFilters(this, context, bitmap, it) }
            .delaySubscription(100L, TimeUnit.MILLISECONDS),
                Consumer { onFiltersPrepared(this, it) }, Consumer { onFiltersPrepareFailed(it) }
            )
    }

}
