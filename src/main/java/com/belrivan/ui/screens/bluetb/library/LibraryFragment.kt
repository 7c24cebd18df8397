/*
 * Shows the user's saved videos in a two-column grid. Each item can be selected for the live
 * wallpaper, previewed, shared or deleted, and a video passed in as a Uri argument is imported.
 * The view model's LiveData streams fill the list and drive a progress dialog. The adapter
 * callback and the select-all checkbox write the selection back through the media helpers. Turning
 * a selection on while the live wallpaper is inactive asks the user to set it, and
 * onActivityResult handles the outcome under the same request code.
 */
package com.belrivan.ui.screens.bluetb.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.belrivan.VApp
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.prefs.AppPrefs
import com.belrivan.media.clearSelection
import com.belrivan.media.clearWallpaperIfNoneSelected
import com.belrivan.media.deleteFileThen
import com.belrivan.media.defaultIntervalMs
import com.belrivan.media.getDrawableById
import com.belrivan.media.hasSelection
import com.belrivan.media.isLiveWallpaperActive
import com.belrivan.media.isSelectionEmpty
import com.belrivan.media.observeSingle
import com.belrivan.media.removeSelected
import com.belrivan.media.requestLiveWallpaper
import com.belrivan.media.saveSelectedNames
import com.belrivan.media.updateCheckedStates
import com.belrivan.model.VoomieModel
import com.belrivan.ui.view.GridDividerDecoration
import com.belrivan.ui.screens.bluetb.voomies.adapter.VoomieAdapter
import com.belrivan.ui.screens.bluetb.voomies.adapter.VoomieSelectionCallback
import com.belrivan.ui.screens.translucant.process.VideoProgressDialog
import com.belrivan.util.millisToSeconds
import com.belrivan.viewmodel.BaseListFragment
import app.viewmodel.ImplementationException
import app.util.ExtraKeys
import app.ext.hide
import app.ext.show
import com.voomie.videolivewallpaper.R
import java.io.File

/**
 * Implements OnCheckedChangeListener so that the fragment itself can be attached to the select-all
 * checkbox, detached from it and attached again.
 */
class LibraryFragment : BaseListFragment<VoomieListViewModel, VoomieModel>(), CompoundButton.OnCheckedChangeListener {

    /**
     * Resource ids supplied to BaseListFragment. rvRequest is also looked up directly in
     * setupItemDecoration, so both must refer to the same view.
     */
    override val layoutId = R.layout.fragment_voomie_library
    override val recyclerViewId = R.id.rvRequest
    override val emptyViewId = R.id.llContainer
    override val swipeRefreshId = R.id.srRequest
    override val viewModelClass = VoomieListViewModel::class.java

    override fun onLoadMoreData() {
    }

    private var videoOpenListener: VideoOpenListener ?= null
    private var voomieAdapter: VoomieAdapter ?= null

    /**
     * GridLayoutManager extends LinearLayoutManager, which is why a two-column grid fits the
     * declared type.
     */
    override val layoutManager: LinearLayoutManager get() = GridLayoutManager(context, 2)

    companion object {
        // Argument key that newInstance writes the Uri under and onViewCreated reads back.
        private val CONTENT = ExtraKeys.buildKey("CONTENT", LibraryFragment::class.java)

        fun newInstance(content: Uri? ) =  LibraryFragment().apply {
            // A null content leaves Bundle.EMPTY, so onViewCreated finds no Uri and loads the
            // library instead of importing.
            arguments = content?.run { Bundle().apply { putParcelable(CONTENT, content) } } ?: Bundle.EMPTY
        }
    }

    /**
     * Built on first access and cached in voomieAdapter. Without a context it returns null and
     * caches nothing, so a later access tries again.
     */
    override val adapter: VoomieAdapter ?
        get() = voomieAdapter ?:context?.let{
            VoomieAdapter(it, adapterListener)
        }.also { voomieAdapter = it }

    private val adapterListener = object : VoomieSelectionCallback {

        override fun onSelectionChanged() {
            updateSelectAllCheckbox(true)
        }

        // Saves the names from all items before branching, so the helpers called next see the
        // updated selection. Unchecking any item unticks select-all, while checking one may prompt
        // to set the wallpaper.
        override fun onCheckedChange(voomie: VoomieModel, isChecked: Boolean) {
            saveSelectedNames(adapter?.allItems)
            if (!isChecked) {
                updateSelectAllCheckbox(false)
                clearWallpaperIfNoneSelected(activity)
            } else {
                showSetWallpaperDialog()
            }
        }

        override fun onPlay(voomie: VoomieModel) {
            AnalyticsTracker.logEvent(AnalyticsEvent.LIBRARY_PREVIEW)
            // The path may be null and is passed on unchanged.
            videoOpenListener?.onVideoPathChosen(voomie.path)
        }

        override fun onRemove(voomie: VoomieModel) {
            showDeleteConfirmation(voomie)
        }

        override fun onShare(voomie: VoomieModel) {
            // Items without a path are skipped, and the returned Intent is not used here.
            voomie.path?.let { createShareIntent(it) }
        }
    }

    /**
     * Detaches the listener while setting isChecked, so this programmatic change never reaches
     * onCheckedChanged, which would select or clear every item. requireView throws if the view is
     * gone.
     */
    private fun updateSelectAllCheckbox(check: Boolean) =
        requireView().findViewById<CheckBox>(R.id.selectAllCheckBox).also {
            it.setOnCheckedChangeListener(null)
            it.isChecked = check
            it.setOnCheckedChangeListener(this)
        }

    /**
     * Created on first use and then kept, so show, updateProgress, setCancelText and dismiss all
     * act on one dialog.
     */
    private val dialogController by lazy { VideoProgressDialog() }

    /**
     * Keeps the stored selection when the live wallpaper is already active, and resyncs the
     * checkboxes in either case.
     */
    private fun clearSelectionAndRefresh() {
        if (!isLiveWallpaperActive(activity)) clearSelection(activity)
        refreshSelectState()
    }

    private fun setupItemDecoration() {
        requireView().findViewById<RecyclerView>(R.id.rvRequest).addItemDecoration(
            GridDividerDecoration(
                getDrawableById(R.drawable.shape_divider_voomie_horisontal),
                getDrawableById(R.drawable.shape_divider_voomie_movie_vertical),
                2
            )
        )
    }

    /**
     * Prompts only when the wallpaper is inactive and something is selected. On OK,
     * requestWriteSettings runs first and its callback launches the chooser with code 456, which
     * onActivityResult handles.
     */
    private fun showSetWallpaperDialog() {
        if (!isLiveWallpaperActive(activity) && hasSelection()) {
            AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_SET_WALLPAPER_LIBRARY)
            showSetWallpaperDialog {
                AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_SET_WALLPAPER_OK)
                requestWriteSettings {
                    requestLiveWallpaper(
                        this@LibraryFragment,
                        456
                    )
                }
            }

        }
    }

    /**
     * updateCheckedStates runs on the items first. Select-all is then ticked only if the list is
     * non-empty, every item is selected and the stored selection is not empty. For example, 3 of 3
     * selected ticks it, while 0 items or 2 of 3 leaves it clear.
     */
    private fun refreshSelectState() {
        adapter?.also {
            updateCheckedStates(it.allItems)
            val hasAllSelected = it.allItems.isNotEmpty() &&
                    it.allItems.filter { voomie -> voomie.isSelected }.size >= it.allItems.size &&
                    !isSelectionEmpty()
            updateSelectAllCheckbox(hasAllSelected)
            it.notifyDataSetChanged()
        }
    }

    /**
     * First attachment after the view exists. If view is null, nothing happens.
     */
    private fun attachSelectAllListener() =
        view?.findViewById<CheckBox>(R.id.selectAllCheckBox)?.setOnCheckedChangeListener(
            this
        )

    /**
     * Reached only by user taps, because updateSelectAllCheckbox detaches this listener around its
     * own changes. Checking saves the selection after selectAll and may prompt for the wallpaper,
     * while unchecking clears the stored selection.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AnalyticsTracker.logEvent(if (isChecked) AnalyticsEvent.LIBRARY_SELECT_ALL else AnalyticsEvent.LIBRARY_DESELECT_ALL)
        adapter?.also {
            it.selectAll(isChecked)

            if (isChecked) {
                saveSelectedNames(it.allItems)
                showSetWallpaperDialog()
            } else  clearSelection(activity)
        }
    }

    /**
     * Runs only after Accept and does nothing for a null path. Order: the file is deleted, then
     * its path leaves the stored selection, and only then is the item dropped from the adapter and
     * logged.
     */
    private fun showDeleteConfirmation(voomie: VoomieModel) =
        showAlertDialog(R.string.delete_this_voomie, null, false, R.string.accept,
            {
                voomie.path?.let { filePath ->
                 filePath.deleteFileThen {
                        removeSelected(filePath) {
                            adapter?.removeVoomie(voomie)
                            AnalyticsTracker.logEvent(AnalyticsEvent.LIBRARY_DELETE)
                        }
                    }
                }
            }, R.string.cancel)

    override fun observeViewModel() = viewModel.run {
        voomies.observeSingle(this@LibraryFragment) {
            // Checkbox states are reapplied from storage once new items are set.
            setItems(it)
            refreshSelectState()
        }

        importStatus.observeSingle(this@LibraryFragment) {
            when (it) {
                // The limit shown is one less than the default interval in seconds, so if
                // millisToSeconds gives 15, the message says 14.
                VideoCheckResult.INVALID_DURATION ->
                    this@LibraryFragment.showMessageDialog(getString(
                        R.string.video_duration_open_with_max_template,
                        defaultIntervalMs.millisToSeconds().toInt() - 1))
                VideoCheckResult.INVALID_FORMAT ->
                    this@LibraryFragment.showAlertDialog(R.string.video_only)
                VideoCheckResult.PROCESSING_FAILED ->
                    this@LibraryFragment.showAlertDialog(R.string.ffmpeg_unknown_error_description, R.string.ffmpeg_unknown_error_title)
                else -> {}

            }
            // Every result, including SUCCESS through the else branch, reloads the list.
            onRefreshData()
        }

        selectedVoomie.observeSingle(this@LibraryFragment) { voomie ->
            adapter?.also {
                // A newly chosen item goes to the top, and only that position is notified.
                it.addAt(voomie, 0)
                it.notifyItemInserted(0)
            }
        }

        processing.observeSingle(this@LibraryFragment) {
            // true shows the dialog starting at progress 0, and false dismisses it.
            if (it) showProgressDialog(
                0,
                R.string.stand_by
            ) else dialogController.dismiss()
        }

        progress.observeSingle(this@LibraryFragment) {
            // Updates that arrive while the dialog is hidden are dropped.
            if (dialogController.isShowing)
                dialogController.updateProgress(it)
        }

        done.observeSingle(this@LibraryFragment) {
            // When done arrives, the dialog's cancel button is relabelled.
            dialogController.setCancelText(getString(R.string.cancel))
        }
    }

    /**
     * Nothing is shown without a context. The dialog's cancel action calls
     * viewModel.cancelProcessing.
     */
    private fun showProgressDialog(progress: Int, @StringRes titleId: Int) {
        context?.let { context ->
            dialogController.show(
                context,
                layoutInflater,
                progress,
                titleId,
                R.string.message
            ) { viewModel.cancelProcessing() }
        }
    }

    /**
     * Shares a FileProvider content Uri under the authority packageName.provider rather than a raw
     * path. If the file is missing or there is no context, nothing starts and a bare ACTION_SEND
     * Intent is returned.
     */
    private fun createShareIntent(path: String):  Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        val shareFile = File(path)
        if (shareFile.exists()) {
            context?.let { context ->
                shareIntent.type = "video/*"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        context,
                        providerAuthority, shareFile
                    )
                )
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_voomie_subject))
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        getString(R.string.share_voomie_title)
                    )
                )
                AnalyticsTracker.logEvent(AnalyticsEvent.LIBRARY_SHARED)
            }
        }
        return shareIntent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ads are hidden for premium users, and only non-premium users load a request.
        view.findViewById<AdView>(R.id.adView)?.also {
            if (AppPrefs.isPremiumVersion) it.hide()
            else {
                it.show()
                it.loadAd(AdRequest.Builder().build())
            }
        }
        // When a Uri was passed, it is imported and the reload is left to the importStatus
        // observer. With no Uri or no context, the list loads directly.
        arguments?.getParcelable<Uri?>(CONTENT)
            ?.let { uri -> context?.also { viewModel.importVoomie(it, uri) } }
            ?: onRefreshData()
        setupItemDecoration()
        attachSelectAllListener()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ImplementationException unless the host activity implements VideoOpenListener, so
        // onPlay has a listener while attached.
        videoOpenListener = context as? VideoOpenListener ?: throw ImplementationException(
            VideoOpenListener::class.java)
    }

    override fun onDetach() {
        // Cleared before super so that an onPlay after detach does nothing.
        videoOpenListener = null
        super.onDetach()
    }

    override fun onRefreshData() {
        // Empties the adapter first, so the loaded items arrive into an empty list.
        adapter?.clear()
        viewModel.loadVoomies()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // request code used when asking to set the live wallpaper
            456 -> {
                // If the wallpaper is still inactive, the reminder either retries the same request
                // flow or, on decline, clears the selection, since the wallpaper is inactive.
                if (isLiveWallpaperActive(activity)) {
                    AnalyticsTracker.logEvent(AnalyticsEvent.SET_WALLPAPER)
                } else {
                    AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_FORGOT_SET_WALLPAPER_LIBRARY)
                    showRememberWallpaperDialog({
                        AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_POSITIVE)
                        requestWriteSettings {
                            requestLiveWallpaper(
                                this@LibraryFragment,
                                456
                            )
                        }
                    }, {
                        AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_NEGATIVE)
                        clearSelectionAndRefresh()
                    })
                }
            }
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Rereads the stored selection on every return to the screen.
        refreshSelectState()
    }
}

/**
 * Computed once from the application instance. FileProvider.getUriForFile requires it to match the
 * provider authority the app declares.
 */
private val providerAuthority = "${VApp.instance.packageName}.provider"
