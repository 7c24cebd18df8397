/*
 * Drives a video editing screen. It builds the editor model from the fragment arguments, shows a
 * seekable preview with the current filter applied, and lays out a strip of frame thumbnails.
 * Text, GIF and doodle views are shown only while the seek position falls inside each item's time
 * range. Tool taps hand the model to the host listener, and editor results come back through
 * onActivityResultOk, which replaces the model or its filter. View model results reach the views
 * through the LiveData observers bound in observeViewModel. A path emitted on preparedPathLD
 * starts the live wallpaper flow, which runs through handleSelectedPath, onActivityResult, the
 * options sheet and confirmSetWallpaper, linked by the wallpaperPending flag.
 */
package com.belrivan.ui.screens.translucant.filter2

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.filter.FilterType
import com.belrivan.media.SeekBarChangeListener
import com.belrivan.media.clearSelection
import com.belrivan.media.getDimensionPixelSize
import com.belrivan.media.isLiveWallpaperActive
import com.belrivan.media.onLayoutReady
import com.belrivan.media.requestLiveWallpaper
import com.belrivan.media.saveSelectedNames
import com.belrivan.media.setClickListener
import com.belrivan.media.setDismissOnClick
import com.belrivan.model.VoomieMakeModel
import com.belrivan.model.VoomieModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.translucant.doodles.DoodlesEditorFragment
import com.belrivan.ui.screens.translucant.editor.SheetSlideCallback
import com.belrivan.ui.screens.translucant.editor.TranslucentPreviewFragment
import com.belrivan.ui.screens.translucant.filter.FiltersFragment
import com.belrivan.ui.screens.translucant.process.VideoProgressDialog
import com.belrivan.ui.screens.translucant.gifs.GifsEditorFragment
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.belrivan.util.loadImage
import com.belrivan.util.millisToSeconds
import com.belrivan.viewmodel.RequestCode
import com.voomie.videolivewallpaper.R
import app.util.ExtraKeys
import app.ext.hide
import app.ext.show
import app.ext.setDebouncedClickListener
import app.viewmodel.ImplementationException
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * The host context must implement TranslucentEditorListener, or onAttach throws
 * ImplementationException. Taps on the six tool views are routed through onClick.
 */
class GeneralEditorFragment : ToolbarInsetFragment<EditorViewModel>(), View.OnClickListener {

    override val layoutId: Int
        get() = R.layout.fragment_general_editor


    override val navigationIcon: Int?
        get() = R.drawable.ic_arrow_back

    override val viewModelClass: Class<EditorViewModel>
        get() = EditorViewModel::class.java

    companion object {
        /**
         * Key under which newInstance stores the make model; onAttach reads it back with the same
         * key.
         */
        private val MAKE_MODEL_EXTRA =
            ExtraKeys.buildKey("VOOMIE_MAKE_MODEL_EXTRA", GeneralEditorFragment::class.java)

        private const val REQUEST_CODE_LIVE_WALLPAPER = 456

        /**
         * Puts the model in the arguments, so it can be read in onAttach on every attach,
         * including after the system recreates the fragment.
         */
        fun newInstance(voomieMakeModel: VoomieMakeModel): GeneralEditorFragment =
            GeneralEditorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(MAKE_MODEL_EXTRA, voomieMakeModel)
                }
            }
    }

    override val titleRes: Int
        get() = R.string.editor

    override val hasToolbar: Boolean
        get() = true

    override val toolbarId: Int
        get() = R.id.toolbar

    /**
     * Working edit state. It is replaced wholesale by modelLD emissions and by the model returned
     * from the GIF, doodle and text editors.
     */
    private var model: VoomieEditorModel? = null
    /**
     * Source video size, copied in onAttach. While either value is zero, layoutFrames keeps the
     * current thumbnail size and count.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Starting thumbnail size and count, used until layoutFrames computes values from the laid-out
     * container.
     */
    private var thumbWidth = 67
    private var thumbHeight = 126
    private var frameCount = 16
    /**
     * frameViews holds one ImageView per thumbnail slot, in order. frameBitmaps holds accepted
     * frames and must be filled strictly by index (see setFrameBitmap).
     */
    private val frameViews = mutableListOf<ImageView>()
    private val frameBitmaps = mutableListOf<Bitmap>()
    /**
     * Turns thumbnail load callbacks into frame requests; it is disposed in onDetach.
     */
    private var pendingSubscription: Disposable? = null
    /**
     * Set while the user has been asked to set the live wallpaper; confirmSetWallpaper reads it
     * and clears it.
     */
    private var wallpaperPending = false
    private var pendingPath: String? = null
    private var listener: TranslucentEditorListener? = null
    private lateinit var optionsBottomSheet: BottomSheetBehavior<LinearLayout>

    /**
     * Created on first use and reused for every loading cycle, so show, update and dismiss all act
     * on one instance.
     */
    private val progressDialog by lazy {
        VideoProgressDialog()
    }

    /**
     * Sends the current frameCount, so it should run after layoutFrames has sized the strip.
     */
    private fun requestFrames(path: String, duration: Long) {
        viewModel.loadPreview(path, duration, frameCount)
    }

    private fun setupSeekBar(voomieMakeModel: VoomieMakeModel) {
        view?.findViewById<SeekBar>(R.id.seekBar)?.let { seekBar ->
            seekBar.max = voomieMakeModel.voomieDuration.toInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBarChangeListener {
                // Overlay visibility follows every progress change. A new preview bitmap is
                // requested only when the drag ends, so it is fetched once per drag rather than
                // once per step.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    seekBar?.progress?.toLong()?.let(::updateOverlayVisibility)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_SELECT_SEQUENCE)
                    seekBar?.progress?.toLong()?.let {
                        viewModel.loadBitmap(voomieMakeModel.voomiePath, it)
                    }
                }
            })
        }
    }

    private val previewBitmapObserver: Observer<Bitmap> = Observer { b ->
        setPreviewBitmap(b)
    }

    /**
     * Does nothing while the model or context is null. The incoming bitmap is passed on with the
     * current filter type instead of being shown as is.
     */
    private fun setPreviewBitmap(bitmap: Bitmap) = model?.let { model ->
        context?.let { context ->
            viewModel.applyFilter(context, bitmap, model.currentFilterType)
        }
    }

    private val thumbnailBitmapObserver: Observer<Bitmap> = Observer { b ->
        updatePreviewBitmap(b)
    }

    /**
     * A thumbnail refreshes the filtered preview and, when a make model exists, rebuilds the frame
     * strip. The thumbnail load started in resetFrames therefore ends in layoutFrames.
     */
    private fun updatePreviewBitmap(bitmap: Bitmap) {
        model?.let { model ->
            context?.let { context ->
                viewModel.applyFilter(context, bitmap, model.currentFilterType)
            }
            model.voomieMakeModel?.let { makeModel ->
                layoutFrames(makeModel.voomiePath, makeModel.voomieDuration)
            }
        }
    }

    private val previewImageObserver = Observer<Bitmap> { setPreviewImage(it) }

    private val frameObserver = Observer<Pair<Int, Bitmap?>> { frame ->
        setFrameBitmap(frame)
    }

    private val pathObserver = Observer<String> { path ->
        handleSelectedPath(path)
    }

    /**
     * Clears the strip before a new load. It recycles stored frames, removes the thumbnail views
     * and drops the subscription reference, then asks for a thumbnail at the current seek
     * position.
     */
    private fun resetFrames(voomiePath: String) {
        frameBitmaps.forEach { it?.recycle() }
        frameBitmaps.clear()
        view?.findViewById<LinearLayout>(R.id.thumbnailsContainer)?.removeAllViews()
        frameViews.clear()
        pendingSubscription = null
        view?.findViewById<SeekBar>(R.id.seekBar)?.progress?.toLong()?.let {
            viewModel.loadThumbnail(voomiePath, it)
        }
    }

    private val modelObserver = Observer<VoomieEditorModel> { voomieEditorModel ->
        onModelChanged(voomieEditorModel)
    }

    /**
     * Switches the ads timer back on and adopts the emitted model. When the model has an edited
     * video path, it opens the full-screen player at the current seek position; that position is
     * null once the view is gone.
     */
    private fun onModelChanged(voomieEditorModel: VoomieEditorModel?) {
        AppPrefs.isAdsTimerOn = true
        model = voomieEditorModel
        voomieEditorModel?.editedVoomiePath?.let { path ->
            requestPreview(path, view?.findViewById<SeekBar>(R.id.seekBar)?.progress?.toLong())
        }
    }

    /**
     * Progress values that arrive while the dialog is hidden are dropped.
     */
    private val progressObserver = Observer<Int> { progress ->
        if (progressDialog.isShowing) {
            progressDialog.updateProgress(progress)
        }
    }

    /**
     * Stops further frame delivery from the view model and recycles every accepted frame, leaving
     * frameBitmaps empty.
     */
    private fun clearPendingFrames() {
        viewModel.disposeSubscription()
        frameBitmaps.forEach { it?.recycle() }
        frameBitmaps.clear()
    }

    private val loadingObserver: Observer<Boolean> = Observer { isLoading ->
        onLoadingChanged(isLoading)
    }

    private fun handleSelectedPath(path: String) {
        // Without an active live wallpaper, the path is stored as the selection and the path and
        // pending flag are kept. Write settings are then requested, followed by the set-wallpaper
        // dialog. With a live wallpaper already active, the options sheet opens straight away.
        if (!isLiveWallpaperActive(activity)) {
            val voomieModel = VoomieModel(path).apply {
                isSelected = true
            }
            saveSelectedNames(listOf(voomieModel))
            pendingPath = path
            // Lets confirmSetWallpaper prompt again if the options sheet is later dismissed while
            // no live wallpaper is active.
            wallpaperPending = true
            AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_SET_WALLPAPER_EDIT_VIDEO)
            requestWriteSettings {
                showSetWallpaperDialog {
                    AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_SET_WALLPAPER_OK)
                    requestLiveWallpaper(this, REQUEST_CODE_LIVE_WALLPAPER)
                }
            }
        } else {
            showOptionsSheet()
        }
    }

    /**
     * Builds a new dialog on each call; the layout must contain all three option ids, because they
     * are unwrapped with !!. Any dismissal, including the explicit dismiss from the Saved option,
     * runs confirmSetWallpaper.
     */
    private fun showOptionsSheet() {
        context?.let { context ->
            val bottomSheetDialog = BottomSheetDialog(context)
            val view =
                bottomSheetDialog.layoutInflater.inflate(R.layout.bottom_sheet_edil_voomie, null)
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()

            bottomSheetDialog.findViewById<TextView>(R.id.tvSaved)!!.setDismissOnClick(
                bottomSheetDialog
            ) {
                bottomSheetDialog.dismiss()
            }

            bottomSheetDialog.findViewById<TextView>(R.id.tvCreateNew)!!.setDismissOnClick(
                bottomSheetDialog
            ) {
                listener?.onCancelled()
            }

            bottomSheetDialog.findViewById<TextView>(R.id.tvGotoLibrary)!!.setDismissOnClick(
                bottomSheetDialog
            ) {
                listener?.openLibrary()
            }

            bottomSheetDialog.setOnDismissListener {
                confirmSetWallpaper()
            }
        }
        // Runs even when there is no context and no sheet was shown.
        AppPrefs.isAdsTimerOn = true
    }

    /**
     * Adds frameCount ImageViews to the container, all sharing one LayoutParams of thumbWidth by
     * thumbHeight. Each loadImage completion emits on a subject, and take(frameCount - 1) lets the
     * first frameCount - 1 completions each call requestFrames. With frameCount 16, fifteen
     * requests go out and the sixteenth completion is ignored.
     */
    private fun loadFrames(path: String, duration: Long) {
        val publishSubject = PublishSubject.create<Boolean>()
        pendingSubscription = publishSubject.take((frameCount - 1).toLong()).subscribe {
            requestFrames(path, duration)
        }
        val layoutParams = LinearLayout.LayoutParams(thumbWidth, thumbHeight)
        repeat(frameCount) {
            context?.let { context ->
                val imageView = ImageView(context)
                imageView.layoutParams = layoutParams
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // The !! means the thumbnail container must exist whenever a context does.
                view?.findViewById<LinearLayout>(R.id.thumbnailsContainer)!!.addView(imageView)
                frameViews.add(imageView)
                (imageView.drawable as? BitmapDrawable)?.bitmap?.let { frameBitmaps.add(it) }
                imageView.loadImage(path) {
                    publishSubject.onNext(true)
                }
            }
        }
    }

    /**
     * Needs the model, a make-model path and the seek bar. The filter editor receives the current
     * position and the current filter type.
     */
    private fun openFiltersEditor(listener: TranslucentEditorListener) {
        model?.let { model ->
            model.voomieMakeModelPath?.let { path ->
                listener.openFiltersEditor(
                    this,
                    path,
                    view?.findViewById<SeekBar>(R.id.seekBar)!!.progress.toLong(),
                    model.currentFilterType
                )
            }
        }
    }

    /**
     * Shows each text, GIF and doodle view while the converted seek time lies within
     * startTime..endTime, both ends inclusive, and hides it otherwise; items without a view are
     * skipped. For example, an item with startTime 2 and endTime 5 is visible at converted times 2
     * and 5 and hidden at 6.
     */
    private fun updateOverlayVisibility(progress: Long) {
        model?.let { myModel ->
            myModel.texts.forEach { textModel ->
                val startTime = textModel.startTime
                val endTime = textModel.endTime
                // Seek progress is converted to seconds before it is compared
                // with the item's times.
                val currentTime = progress.millisToSeconds()
                if (startTime <= currentTime && currentTime <= endTime) {
                    textModel.style?.let { it.show() }
                } else {
                    textModel.style?.let { it.hide() }
                }
            }
            myModel.gifs.forEach { gifModel ->
                val startTime = gifModel.startTime
                val endTime = gifModel.endTime
                val currentTime = progress.millisToSeconds()
                if (startTime <= currentTime && currentTime <= endTime) {
                    gifModel.gifView?.let { it.show() }
                } else {
                    gifModel.gifView?.let { it.hide() }
                }
            }

            myModel.doodles.forEach { doodleModel ->
                val startTime = doodleModel.startTime
                val endTime = doodleModel.endTime
                val currentTime = progress.millisToSeconds()
                if (startTime <= currentTime && currentTime <= endTime) {
                    doodleModel.imageView?.let { it.show() }
                } else {
                    doodleModel.imageView?.let { it.hide() }
                }
            }
        }
    }

    /**
     * Delegates to the host listener; progress may be null.
     */
    private fun requestPreview(path: String, progress: Long?) {
        listener?.openFullScreenVideo(path, progress)
    }

    private fun showProgressDialog(progress: Int) {
        context?.let { context ->
            progressDialog.show(context, layoutInflater, progress, null, null) {}
        }
    }

    /**
     * When loading starts, the shared dialog opens at progress 0, and later values arrive through
     * progressObserver.
     */
    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            showProgressDialog(0)
        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * Waits until the container is laid out, then sizes the thumbnails. It always calls loadFrames
     * afterwards, even when sizing was skipped. Skipping whenever any size is zero avoids dividing
     * by a zero height.
     */
    private fun layoutFrames(path: String, duration: Long) {
        view?.findViewById<LinearLayout>(R.id.thumbnailsContainer)?.let { container -> onLayoutReady(container) { width, height ->
            // Size the thumbnails to the container height while keeping the video aspect ratio
            if (width != 0 && height != 0 && videoWidth != 0 && videoHeight != 0) {
                // Example: a 1080 by 120 container with a 1080 by 1920 video gives a ratio of 16.0
                // and desiredWidth 67.5. framesPerScreen is ceil(16.0) = 16, and finalWidth is
                // 1080 / 16 = 67 by integer division. Thumbnails become 67 by 120.
                val ratio = videoHeight.toDouble() / height
                val desiredWidth = videoWidth / ratio
                val framesPerScreen = Math.ceil(width / desiredWidth).toInt()
                val finalWidth = width / framesPerScreen
                thumbWidth = finalWidth
                thumbHeight = height
                // width / finalWidth is integer division, so ceil receives an already truncated
                // value. In the example, 1080 / 67 = 16, so frameCount is 16. The result is never
                // below framesPerScreen.
                frameCount = Math.ceil((width / finalWidth).toDouble()).toInt()
            }
            loadFrames(path, duration)
        } }
    }

    /**
     * Builds a fresh model from the arguments on every attach, and takes the video size from it,
     * before checking that the host implements the listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        model = VoomieEditorModel().apply {
            voomieMakeModel = arguments?.getParcelable<VoomieMakeModel>(MAKE_MODEL_EXTRA)?.also {
                videoWidth = it.voomieWidth
                videoHeight = it.voomieHeight
            }
        }
        listener = (context as? TranslucentEditorListener)
                ?: throw ImplementationException(TranslucentEditorListener::class.java)
    }

    /**
     * Accepts a frame only if its index equals the number already stored and its bitmap is
     * non-null, so frames must arrive in order 0, 1, 2 and so on; an index with no view is
     * ignored. Any gap or null frame calls clearPendingFrames. For example, after frames 0 to 2, a
     * frame with index 4 empties the list, and from then on only index 0 can be accepted.
     */
    private fun setFrameBitmap(frame: Pair<Int, Bitmap?>) {
        frameViews.getOrNull(frame.first)?.let { imageView ->
            if (frameBitmaps.size == frame.first && frame.second != null) {
                // Keeps the full-size bitmap, while the view gets a copy scaled to the current
                // thumbnail size.
                frameBitmaps.add(frame.first, frame.second!!)
                imageView.setImageBitmap(
                    Bitmap.createScaledBitmap(
                        frame.second!!,
                        thumbWidth,
                        thumbHeight,
                        false
                    )
                )
            } else {
                clearPendingFrames()
            }
        }
    }

    /**
     * A filter other than NONE, or any GIF, text or doodle item, counts as unsaved work. With no
     * model or no changes the result is false and the caller proceeds. Otherwise the discard
     * dialog is shown, and "yes" closes the screen.
     */
    private fun confirmDiscardChanges(): Boolean {
        return model?.let {
            it.currentFilterType != FilterType.NONE ||
                    it.gifs.isNotEmpty() ||
                    it.texts.isNotEmpty() ||
                    it.doodles.isNotEmpty()
        }.takeIf { it == true }?.let {
            AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_DISCARD_CHANGES)
            showAlertDialog(
                R.string.discard_changes,
                positiveRes = R.string.yes,
                positiveFun = {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_DISCARD_CHANGES_YES)
                    closeScreen()
                },
                negativeRes = R.string.no,
                negativeFun = {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_DISCARD_CHANGES_NO)
                }
            )
        } != null
    }

    /**
     * Navigates up only when confirmDiscardChanges returned false.
     */
    override fun onHomePressed() {
        if (!confirmDiscardChanges()) {
            super.onHomePressed()
        }
    }

    /**
     * Acts only when no live wallpaper is active and a request is still pending. The flag is
     * cleared first, so later dismissals stay silent unless the positive option sets it again and
     * requests the wallpaper once more. The negative option clears the selection and closes the
     * screen.
     */
    private fun confirmSetWallpaper() {
        if (!isLiveWallpaperActive(activity) && wallpaperPending) {
            wallpaperPending = false
            showRememberWallpaperDialog(
                {
                    AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_POSITIVE)
                    wallpaperPending = true
                    requestWriteSettings { requestLiveWallpaper(this, REQUEST_CODE_LIVE_WALLPAPER) }
                },
                {
                    AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_NEGATIVE)
                    clearSelection(activity)
                    closeScreen()
                }
            )
            AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_FORGOT_SET_WALLPAPER_EDIT_VIDEO)
        }
    }

    private fun setPreviewImage(bitmap: Bitmap?) =
        view?.findViewById<ImageView>(R.id.previewImageView)?.setImageBitmap(bitmap)

    /**
     * Every observer is bound with the fragment itself as lifecycle owner, so the observers stay
     * registered across view recreation until the fragment is destroyed.
     */
    override fun observeViewModel() = viewModel.run {
        bitmapLD.observe(
            this@GeneralEditorFragment,
            previewBitmapObserver
        )
        thumbnailLD.observe(
            this@GeneralEditorFragment,
            thumbnailBitmapObserver
        )
        filteredBitmap.observe(
            this@GeneralEditorFragment,
            previewImageObserver
        )
        indexedBitmapLD.observe(
            this@GeneralEditorFragment,
            frameObserver
        )
        preparedPathLD.observe(
            this@GeneralEditorFragment,
            pathObserver
        )
        modelLD.observe(
            this@GeneralEditorFragment,
            modelObserver
        )
        progressLD.observe(
            this@GeneralEditorFragment,
            progressObserver
        )
        showProgressLD.observe(
            this@GeneralEditorFragment,
            loadingObserver
        )
    }

    /**
     * The filter editor returns only a FilterType, which replaces the current filter. The GIF,
     * doodle and text editors each return a whole model, under their own key, that replaces the
     * current one. A missing or mistyped extra leaves the model unchanged.
     */
    override fun onActivityResultOk(requestCode: Int, intent: Intent?) {
        super.onActivityResultOk(requestCode, intent)
        if (requestCode == RequestCode.FILTERS_EDITOR_REQUEST_CODE.value) {
            intent?.getSerializableExtra(FiltersFragment.FILTER_TYPE_KEY)?.let { it1 -> it1 as? FilterType }
                ?.let { type ->
                    model?.currentFilterType = type
                }
        } else if (requestCode == RequestCode.GIFS_EDITOR_REQUEST_CODE.value) {
            intent?.getParcelableExtra<VoomieEditorModel>(GifsEditorFragment.modelExtraKey)
                ?.let { voomieEditorModel ->
                    model = voomieEditorModel
                }
        } else if (requestCode == RequestCode.DOODLE_EDITOR_REQUEST_CODE.value) {
            intent?.getParcelableExtra<VoomieEditorModel>(DoodlesEditorFragment.getModelExtraKey())
                ?.let { voomieEditorModel ->
                    model = voomieEditorModel
                }
        } else if (requestCode == RequestCode.TEXT_EDITOR_REQUEST_CODE.value) {
            intent?.getParcelableExtra<VoomieEditorModel>(TranslucentPreviewFragment.modelExtraKey)
                ?.let { myModel ->
                    model = myModel
                }
        }
    }

    /**
     * Handles the wallpaper request whatever the resultCode. The event is logged only if a live
     * wallpaper is now active, but the options sheet opens either way, so dismissing it can prompt
     * again through confirmSetWallpaper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_CODE_LIVE_WALLPAPER) {
            if (isLiveWallpaperActive(activity)) {
                AnalyticsTracker.logEvent(AnalyticsEvent.SET_WALLPAPER)
            }
            showOptionsSheet()
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Returns what confirmDiscardChanges returns; it is false when there are no changes to
     * confirm.
     */
    override fun onBackPressed() = confirmDiscardChanges()

    /**
     * Taps do nothing once onDetach has cleared the listener.
     */
    override fun onClick(v: View) {
        listener?.let {
            when (v.id) {
                R.id.llDoodle -> {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_DOODLES)
                    model?.let { model -> it.openDoodlesEditor(this, model) }
                }
                R.id.llGifs -> {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_GIFS)
                    model?.let { model -> it.openGifsEditor(this, model) }
                }
                R.id.llText -> {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_TEXTS)
                    model?.let { model -> it.openPreviewEditor(this, model) }
                }
                R.id.llFilters -> {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_FILTERS)
                    openFiltersEditor(it)
                }
                R.id.bPreview -> {
                    AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_PREVIEW)
                    // The ads timer is switched off before the preview; onModelChanged and
                    // showOptionsSheet switch it on again.
                    AppPrefs.isAdsTimerOn = false
                    model?.let { model ->
                        viewModel.saveFiltersForPreview(model)
                    }
                }
                R.id.ivMarker -> {
                    // Toggles the sheet between expanded and collapsed, and in any other state the
                    // tap does nothing. The state change triggers the callback set in
                    // onViewCreated, which swaps the marker icon.
                    when (optionsBottomSheet.state) {
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_HIDE_OPTIONS)
                            BottomSheetBehavior.STATE_COLLAPSED
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_SHOW_OPTIONS)
                            BottomSheetBehavior.STATE_EXPANDED
                        }
                        else -> null
                    }?.let {
                        optionsBottomSheet.state = it
                    }
                }
            }
        }
    }

    /**
     * Overlay views belong to the model, which outlives the view. Removing them from
     * editableContainer lets onViewCreated add them to the next container, because Android will
     * not add a view that still has a parent.
     */
    override fun onDestroyView() {
        model?.run {
            texts.map { it.style }.forEach {
                view?.findViewById<FrameLayout>(R.id.editableContainer)?.removeView(
                    it
                )
            }
            gifs.map { it.gifView }.forEach {
                view?.findViewById<FrameLayout>(R.id.editableContainer)?.removeView(
                    it
                )
            }
            doodles.map { it.imageView }.forEach {
                view?.findViewById<FrameLayout>(R.id.editableContainer)?.removeView(
                    it
                )
            }
        }

        super.onDestroyView()
    }

    /**
     * Disposing here stops further frame requests once the fragment has left its host.
     */
    override fun onDetach() {
        listener = null
        pendingSubscription?.dispose()
        pendingSubscription = null
        super.onDetach()
    }

    /**
     * Configures the seek bar and starts the thumbnail load first. It then adds the overlays
     * hidden and shows only those active at the current position.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model?.voomieMakeModel?.let {
            setupSeekBar(it)
            resetFrames(it.voomiePath)
        }
        model?.run {
            texts.forEach { textModel ->
                textModel.style?.let { textView ->
                    textView.hide()
                    view.findViewById<FrameLayout>(R.id.editableContainer)!!.addView(
                        textView
                    )
                }
            }
            gifs.forEach { gifModel ->
                gifModel.gifView?.let { gifView ->
                    gifView.hide()
                    view.findViewById<FrameLayout>(R.id.editableContainer)!!.addView(
                        gifView
                    )
                }
            }

            doodles.forEach { doodleModel ->
                doodleModel.imageView?.let { imageView ->
                    imageView.hide()
                    view.findViewById<FrameLayout>(R.id.editableContainer)!!.addView(
                        imageView
                    )
                }
            }

            updateOverlayVisibility(view.findViewById<SeekBar>(R.id.seekBar)!!.progress.toLong())
        }

        // Starts expanded and cannot be dragged, so only the marker tap changes its state. Peek
        // height and expanded offset both use the same dimension.
        optionsBottomSheet = BottomSheetBehavior.from(view.findViewById<LinearLayout>(R.id.llGeneralEditorOptions)!!)
            .apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = false
                isFitToContents = true
                isHideable = false
                expandedOffset = getDimensionPixelSize(R.dimen.options_dialog_offset)
                peekHeight = getDimensionPixelSize(R.dimen.options_dialog_offset)
                isDraggable = false
                // Shows the hide icon when the sheet is expanded and the open icon when it is
                // collapsed; other states leave the icon unchanged.
                setBottomSheetCallback(object : SheetSlideCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_EXPANDED -> {
                                R.drawable.ic_hide_sheet
                            }
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                R.drawable.ic_open_sheet
                            }
                            else -> null
                        }?.let {
                            this@GeneralEditorFragment.view?.findViewById<ImageView>(R.id.ivMarker)!!
                                .setImageResource(it)
                        }
                    }
                })
            }
        // Taps on these views are routed to onClick.
        setClickListener(
            view.findViewById(R.id.llText),
            view.findViewById(R.id.llGifs),
            view.findViewById(R.id.llDoodle),
            view.findViewById(R.id.llFilters),
            view.findViewById(R.id.bPreview),
            view.findViewById(R.id.ivMarker)
        )
        // Save taps are debounced with 200L. A save switches the ads timer off and passes the
        // model to saveFiltersFinal.
        view.findViewById<View>(R.id.tvSave)!!.setDebouncedClickListener(200L) {
            AnalyticsTracker.logEvent(AnalyticsEvent.GENERAL_EDITOR_SAVE)
            AppPrefs.isAdsTimerOn = false
            model?.let {
                viewModel.saveFiltersFinal(it)
            }
        }
    }
}
