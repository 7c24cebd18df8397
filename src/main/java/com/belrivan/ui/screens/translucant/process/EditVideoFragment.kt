/*
 * Runs a video edit screen: the host passes a clip's path, duration and audio flag, and the user
 * picks a time section, speed, mute, reverse and, for landscape clips, a crop window. Each of
 * these choices is stored in one VoomieMakeModel that the fragment keeps and mutates. Preview and
 * save fill that model with screen-based crop sizes and hand it to ProcessViewModel. LiveData
 * results then drive the progress dialog, a thumbnail strip, a preview frame and callbacks to the
 * host. The thumbnail strip can only be built after the strip view has been laid out and the
 * video's size has been read.
 */
package com.belrivan.ui.screens.translucant.process

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.prefs.AppPrefs
import com.belrivan.media.addViews
import com.belrivan.media.getColorValue
import com.belrivan.media.getVideoDimensions
import com.belrivan.media.logError
import com.belrivan.media.observeSafely
import com.belrivan.media.observeSingle
import com.belrivan.media.onLayoutReady
import com.belrivan.model.VoomieMakeModel
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.belrivan.ui.view.VideoSequenceView
import cleveroad.croplayout.CropLayout
import cleveroad.croplayout.EditableImage
import cleveroad.croplayout.model.CropBounds
import com.belrivan.util.loadImage
import com.belrivan.util.setDrawables
import com.voomie.videolivewallpaper.R

import app.ext.hide
import app.ext.setClickListeners
import app.ext.setDebouncedClickListener
import app.ext.show
import app.util.ExtraKeys
import app.viewmodel.ImplementationException
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * The host activity must implement ProcessCallback, which gets the previewed path and the saved
 * model; any speed, mute, section or reverse edit sets isChanged on the shared model.
 */
class EditVideoFragment : ToolbarInsetFragment<ProcessViewModel>(), View.OnClickListener {

    companion object Factory {
        private val ARG_PATH = ExtraKeys.buildKey("PATH", EditVideoFragment::class.java)
        private val ARG_DURATION = ExtraKeys.buildKey("DURATION", EditVideoFragment::class.java)
        private val ARG_HAS_AUDIO = ExtraKeys.buildKey("HAS_AUDIO", EditVideoFragment::class.java)

        /**
         * Null arguments are left out of the bundle, so readArguments falls back to an empty path,
         * zero duration and no audio.
         */
        fun newInstance(path: String?, duration: Long?, hasAudio: Boolean?) =
            EditVideoFragment().apply {
                val args = Bundle().apply {
                    path?.let { putString(ARG_PATH, it) }
                    duration?.let { putLong(ARG_DURATION, it) }
                    hasAudio?.let { putBoolean(ARG_HAS_AUDIO, it) }
                }
                arguments = args
            }
    }

    private var listener: ProcessCallback? = null
    /**
     * These hold the text for the next progress dialog; startPreview and confirmSave set them
     * before the view model reports that processing has started.
     */
    private var dialogTitleRes: Int? = null
    private var messageRes: Int? = null

    /**
     * Display-oriented video size, with the sides swapped for 90 and 270 degree rotation; it stays
     * 0 until loadVideoDetails runs.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var isPortrait = true

    /**
     * Default thumbnail size and count, kept when the strip or the video reports a zero dimension.
     */
    private var thumbWidth = 67
    private var thumbHeight = 126
    private var thumbCount = 16

    /**
     * Counts thumbnail image loads and triggers thumbnail requests; it is disposed on reload and
     * on detach.
     */
    private var previewSubscription: Disposable? = null

    private val ivPreview get() = requireView().findViewById<ImageView>(R.id.ivPreview)
    private val tvSpeedLow get() = requireView().findViewById<TextView>(R.id.tvSpeedLow)
    private val tvSpeedNormal get() = requireView().findViewById<TextView>(R.id.tvSpeedNormal)
    private val tvSpeedFast get() = requireView().findViewById<TextView>(R.id.tvSpeedFast)
    private val ivMute get() = requireView().findViewById<ImageView>(R.id.ivMute)
    private val tvMute get() = requireView().findViewById<TextView>(R.id.tvMute)
    private val bPreview get() = requireView().findViewById<View>(R.id.bPreview)
    private val tvNextScreen get() = requireView().findViewById<View>(R.id.tvNextScreen)
    private val cbReverse get() = requireView().findViewById<CheckBox>(R.id.cbReverse)
    private val sequense get() = requireView().findViewById<VideoSequenceView>(R.id.sequense)
    private val llThumbnailsStrip get() = requireView().findViewById<LinearLayout>(R.id.llThumbnailsStrip)
    private val cropView get() = requireView().findViewById<CropLayout>(R.id.cropView)

    @LayoutRes
    override val layoutId: Int = R.layout.fragment_edit_video

    override val viewModelClass: Class<ProcessViewModel> = ProcessViewModel::class.java

    override val hasToolbar: Boolean
        get() = true

    override val toolbarId: Int = R.id.toolbar

    /**
     * The speed view that is activated is the only record of the chosen speed, and
     * buildEditSettings reads it back.
     */
    private val speedViews = arrayListOf<View>()
    private val editSettings = VoomieMakeModel()
    private val progressDialogController by lazy { VideoProgressDialog() }

    /**
     * thumbViews holds one view per strip slot, and thumbBitmaps holds the unscaled frames
     * received so far in index order; these same frames are shown in the preview when scrubbing.
     */
    private val thumbViews = arrayListOf<ImageView>()
    private val thumbBitmaps = arrayListOf<Bitmap?>()

    override fun observeViewModel() {
        // Once processing reaches 90 percent the dialog title switches to the finishing text;
        // updates are ignored while the dialog is hidden.
        viewModel.progressLive.observe(this) { progress ->
            if (progressDialogController.isShowing) {
                progressDialogController.updateProgress(progress)
                if (progress >= 90) {
                    progressDialogController.setTitle(R.string.finishing)
                }
            }
        }
        viewModel.showProgressLD.observe(this) { needShow ->
            if (needShow)
                // dialogTitleRes and messageRes are set by startPreview or confirmSave before processing
                // starts, so the dialog shows the matching text.
                showProgressDialog(0, dialogTitleRes, messageRes)
            else
                progressDialogController.dismiss()
        }

        // A finished preview turns the ads timer back on and hands the processed path to the host.
        viewModel.modelLive.observeSafely(this) { conf: VoomieMakeModel ->
            AppPrefs.isAdsTimerOn = true
            AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_PREVIEW)
            listener?.onPathChosen(conf.voomiePath)
        }
        viewModel.doneLive.observe(this) {
            progressDialogController.setCancelText(getString(R.string.cancel))
        }

        // A saved model is passed to the host after the timer is turned back on, just as for a
        // preview.
        viewModel.savedModelLive.observe(this) { model: VoomieMakeModel ->
            AppPrefs.isAdsTimerOn = true
            AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_VOOMIE_CREATED)
            listener?.onModelChanged(model)
        }

        // Each pair is a slot index and a frame, and an index with no slot is dropped; frames must
        // arrive as 0, 1, 2 and so on, because each one is inserted at the list's current end.
        viewModel.thumbnailLive.observeSafely(this) { pair: Pair<Int, Bitmap> ->
            val view = thumbViews.getOrNull(pair.first) ?: return@observeSafely
            // A thumbnail arrived out of order, so the strip is loaded again
            if (thumbBitmaps.size != pair.first) {
                restartThumbnails()
                return@observeSafely
            }
            thumbBitmaps.add(pair.first, pair.second)
            try {
                // The view gets a copy scaled to the slot size, while the full frame stays in
                // thumbBitmaps for the preview.
                val scaled = Bitmap.createScaledBitmap(pair.second, thumbWidth, thumbHeight, false)
                view.setImageBitmap(scaled)
            } catch (e: NullPointerException) {
                e.logError()
            }
        }

        viewModel.bitmapLive.observeSafely(this) { bitmap: Bitmap ->
            ivPreview.setImageBitmap(bitmap)
        }
        viewModel.errorLive.observeSingle(this) {
            showAlertDialog(R.string.ffmpeg_unknown_error_description, R.string.ffmpeg_unknown_error_title)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener =
            context as? ProcessCallback ?: throw ImplementationException(ProcessCallback::class.java)
    }

    /**
     * Each click is handled first and then passed to markChanged; preview clicks also turn the ads
     * timer off until results come back.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvSpeedLow -> {
                onSpeedSelected(tvSpeedLow)
            }
            R.id.tvSpeedNormal -> {
                onSpeedSelected(tvSpeedNormal)
            }
            R.id.tvSpeedFast -> {
                onSpeedSelected(tvSpeedFast)
            }
            R.id.tvMute, R.id.ivMute -> {
                setMuted(!ivMute.isActivated)
            }
            R.id.bPreview -> {
                AppPrefs.isAdsTimerOn = false
                startPreview()
            }
        }
        markChanged(v)
    }

    /**
     * Only speed and mute clicks count as edits here; preview clicks leave isChanged alone.
     */
    private fun markChanged(v: View) {
        when (v.id) {
            R.id.tvSpeedLow,
            R.id.tvSpeedNormal,
            R.id.tvSpeedFast,
            R.id.ivMute, R.id.tvMute -> editSettings.isChanged = true
        }
    }

    /**
     * The sequence view decides whether the speed is allowed, and the highlight only moves when
     * onSpeedChanged fires; if the clip is too short the user gets a non-cancelable dialog
     * instead.
     */
    private fun onSpeedSelected(speedView: TextView) {
        applySpeed(speedView, object : VideoSequenceView.Callback {
            override fun onSpeedChanged() {
                deactivateSpeedViews()
                speedView.isActivated = true
                editSettings.isChanged = true
                AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_SPEED_SELECTION)
            }

            override fun onSpeedBlocked() {
                val message = getString(R.string.video_too_short)
                showMessageDialog(message, cancelable = false, positiveRes = R.string.ok)
            }
        })
    }

    private fun applySpeed(
        speedView: TextView,
        callback: VideoSequenceView.Callback
    ) {
        val speed = when (speedView.id) {
            R.id.tvSpeedFast -> VoomieMakeModel.Speed.DOUBLE_NORMAL_SPEED
            R.id.tvSpeedLow -> VoomieMakeModel.Speed.HALF_NORMAL_SPEED
            else -> VoomieMakeModel.Speed.NORMAL_SPEED
        }
        sequense.changeSpeed(speed, callback)
    }

    private fun deactivateSpeedViews() {
        speedViews.forEach { it.isActivated = false }
    }

    /**
     * The activated state of ivMute is the only record of muting, and buildEditSettings copies it
     * into isMute.
     */
    private fun setMuted(isMuted: Boolean) {
        AnalyticsTracker.logEvent(if (isMuted) AnalyticsEvent.EDIT_MUTE else AnalyticsEvent.EDIT_UNMUTE)
        ivMute.isActivated = isMuted
    }

    /**
     * Saving uses the stand-by title with no message, and the view model copies the model;
     * startPreview instead processes it for playback.
     */
    private fun confirmSave() {
        run {
            val model = buildEditSettings()
            model.isChanged = true
            dialogTitleRes = R.string.stand_by
            messageRes = null
            viewModel.copyVoomieModel(model)
        }
    }

    private fun startPreview() {
        val model = buildEditSettings()
        model.isChanged = true
        dialogTitleRes = R.string.title_previewing
        messageRes = R.string.message
        viewModel.processVoomieModel(model)
    }

    /**
     * This fills in and returns the fragment's own editSettings instance, not a copy, so later UI
     * edits change the same object the view model was given.
     */
    private fun buildEditSettings(): VoomieMakeModel {
        val state = editSettings
        applyScreenSizing(state)
        state.isMute = ivMute.isActivated

        val sequence = sequense.getSelectedSection()
        // When there is no selected section, the earlier start and end values stay in place.
        if (sequence != null) {
            state.startInSec = sequence.first
            state.endInSec = sequence.second
        }

        val speedView = speedViews.firstOrNull(View::isActivated)
        // With no speed view activated, normal speed is used.
        state.speed = when (speedView?.id) {
            R.id.tvSpeedLow -> VoomieMakeModel.Speed.HALF_NORMAL_SPEED
            R.id.tvSpeedFast -> VoomieMakeModel.Speed.DOUBLE_NORMAL_SPEED
            else -> VoomieMakeModel.Speed.NORMAL_SPEED
        }
        return state
    }

    /**
     * Returns null only when there is no bundle; missing keys give an empty path, zero duration
     * and false.
     */
    private fun readArguments(): VoomieMakeModel? {
        val args = arguments ?: return null
        return editSettings.also {
            it.path = args.getString(ARG_PATH, "")
            it.duration = args.getLong(ARG_DURATION)
            it.hasAudio = args.getBoolean(ARG_HAS_AUDIO)
        }
    }

    override fun onDetach() {
        listener = null
        previewSubscription?.dispose()
        previewSubscription = null
        super.onDetach()
    }

    /**
     * Order matters here: the speed views are registered before normal speed is highlighted, and
     * the arguments are read before the sequence view and thumbnails use path and duration.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners(tvSpeedLow, tvSpeedNormal, tvSpeedFast, bPreview, ivMute, tvMute)
        tvNextScreen.setDebouncedClickListener(200L) {
            AppPrefs.isAdsTimerOn = false
            confirmSave()
        }

        speedViews.addViews(tvSpeedLow, tvSpeedNormal, tvSpeedFast)
        tvSpeedNormal.isActivated = true

        readArguments()
        val state = editSettings
        setupSequenceView(state)
        reloadThumbnails(state.path, state.duration)
        // The reverse flag is stored on the model on every check change, and the styling is
        // swapped between the filled and the outline look.
        cbReverse.apply {
            setOnClickListener(null)
            setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_ENABLE_REVERSE)
                    setDrawables(right = R.drawable.ic_reverse_white)
                    setBackgroundColor(getColorValue(R.color.picton_blue))
                    setTextColor(getColorValue(R.color.white))
                } else {
                    AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_DISABLE_REVERSE)
                    setDrawables(right = R.drawable.ic_reverse_blue)
                    setBackgroundColor(getColorValue(R.color.picton_blue_10))
                    setTextColor(getColorValue(R.color.picton_blue))
                }
                editSettings.reverse = checked
            }
        }
    }

    /**
     * Sequence edits mark the model changed. When a preview time is found, the view model is asked
     * for the frame at that time, and the frame comes back through bitmapLive. The request is
     * skipped once the view has no context.
     */
    private fun setupSequenceView(conf: VoomieMakeModel) {
        val sequence = sequense ?: return
        sequence.setVideoDurationMs(conf.duration)
        sequence.setIsChangedCallback {
            AnalyticsTracker.logEvent(AnalyticsEvent.EDIT_SELECT_SEQUENCE)
            editSettings.isChanged = true
        }
        sequence.setFoundPreviewTimeCallback {
            if (sequence.context?.resources?.displayMetrics == null) return@setFoundPreviewTimeCallback
            viewModel.loadBitmap(conf.path, it)
        }
    }

    /**
     * Old frames are recycled and the slots and subscription are dropped before the first frame is
     * loaded into the preview; measuring and strip building start only after that load finishes.
     */
    private fun reloadThumbnails(path: String, duration: Long) {
        thumbBitmaps.forEach { it?.recycle() }
        thumbBitmaps.clear()
        llThumbnailsStrip?.removeAllViews()
        thumbViews.clear()
        previewSubscription?.dispose()
        previewSubscription = null

        ivPreview.loadImage(path, false) {
            loadVideoDetails(path, duration)
            sequense?.getStartPositionForRealPreviewing()
        }
    }

    private fun loadVideoDetails(path: String, duration: Long) {
        // Example: a 1000x100 strip and a 1920x1080 video give scale 10.8 and a scaled width of
        // about 177.8, so ceil(5.625) is 6 slots of 166 by 100, and thumbCount becomes 1000/166,
        // which is 6.
        onLayoutReady(llThumbnailsStrip) { targetWidth, targetHeight ->
            val dimen = getVideoDimensions(path)
            videoWidth = dimen.width
            videoHeight = dimen.height
            if (dimen.rotation == 90 || dimen.rotation == 270) {
                videoWidth = dimen.height
                videoHeight = dimen.width
            }
            isPortrait = videoHeight > videoWidth
            if (targetWidth != 0 && targetHeight != 0 && videoWidth != 0 && videoHeight != 0) {
                val scale = videoHeight / targetHeight.toDouble()
                val scaledWidth = videoWidth / scale
                val scaledCount = Math.ceil(targetWidth / scaledWidth)
                thumbWidth = targetWidth / scaledCount.toInt()
                thumbHeight = targetHeight
                thumbCount = Math.ceil((targetWidth / thumbWidth).toDouble()).toInt()
            }
            // Portrait clips are used without a crop window; landscape clips get a movable window
            // that decides the horizontal crop.
            if (isPortrait) {
                cropView?.hide()
            } else {
                cropView?.show()
                setupCropLayout()
            }
            setupThumbnailStrip(path, duration)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupCropLayout() {
        val metrics = context?.resources?.displayMetrics ?: return
        val screenAspect = metrics.widthPixels / metrics.heightPixels.toFloat()
        cropView?.apply {
            val editableImage = EditableImage(Size(videoWidth, videoHeight))
            val halfWidth = screenAspect * videoHeight / 2
            val halfX = (videoWidth / 2).toFloat()

            val bounds =
                CropBounds((halfX - halfWidth).toInt(), 0, (halfX + halfWidth).toInt(), videoHeight)
            editableImage.updateSelection(bounds)
            setEditableImage(editableImage)
        }
        cropView?.apply {
            setOnTouchListener(null)
            setCropEnabled(true)
        }
    }

    /**
     * One view is created per slot. Each completed slot image load emits on the subject, and only
     * the first thumbCount minus 1 emissions call requestThumbnails. The results fill the slots
     * through thumbnailLive.
     */
    private fun setupThumbnailStrip(path: String, duration: Long) {
        val flowThumbLoaded = PublishSubject.create<Boolean>()
        previewSubscription = flowThumbLoaded.take(thumbCount - 1L).subscribe { requestThumbnails(path, duration) }
        val layoutParams = LinearLayout.LayoutParams(thumbWidth, thumbHeight)
        repeat(thumbCount) {
            val imageView = ImageView(context).apply {
                this.layoutParams = layoutParams
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            llThumbnailsStrip.addView(imageView)
            thumbViews.add(imageView)
            val drawable = imageView.drawable as? BitmapDrawable
            drawable?.bitmap?.let { thumbBitmaps.add(it) }
            imageView.loadImage(path) {
                flowThumbLoaded.onNext(true)
            }
        }
        // Scrubbing maps to a slot index, and the preview only changes when that slot's frame has
        // already arrived.
        sequense?.setPreviewIndexCallback(thumbViews.size) { index ->
            if (index < thumbBitmaps.size)
                thumbBitmaps[index]?.let { ivPreview.setImageBitmap(it) }
        }
    }

    /**
     * The container is the full display, and the output keeps the screen's height-to-width ratio.
     * For example, a 1080x1920 screen gives 1.778; a portrait 1080x2400 clip (2.222) is then cut
     * to 1080x1920 with startCropY 240. A landscape 1920x1080 clip gets 607x1080, starting at the
     * crop window's left edge.
     */
    private fun applyScreenSizing(conf: VoomieMakeModel) {
        // Without a context the model keeps its earlier sizes; in landscape, a missing crop view
        // stops the method after only the container size is set.
        val metrics = context?.resources?.displayMetrics ?: return
        conf.containerWidth = metrics.widthPixels
        conf.containerHeight = metrics.heightPixels
        val screenAspect = conf.containerHeight.toFloat() / conf.containerWidth
        val voomieAspect = videoHeight.toFloat() / videoWidth

        if (isPortrait) {
            when {
                voomieAspect > screenAspect -> {
                    conf.voomieWidth = videoWidth
                    conf.voomieHeight = (conf.voomieWidth * screenAspect).toInt()
                    conf.startCropY = (videoHeight - conf.voomieHeight) / 2
                }
                voomieAspect < screenAspect -> {
                    conf.voomieHeight = videoHeight
                    conf.voomieWidth = (conf.voomieHeight / screenAspect).toInt()
                    conf.startCropX = (videoWidth - conf.voomieWidth) / 2
                }
                else -> {
                    conf.voomieHeight = videoHeight
                    conf.voomieWidth = videoWidth
                }
            }
        } else {
            val cropBounds = cropView?.getCurrentSelection() ?: return
            conf.voomieHeight = videoHeight
            conf.voomieWidth = (conf.voomieHeight / screenAspect).toInt()
            conf.startCropX = cropBounds.getLeft()
        }
    }

    /**
     * Pending thumbnail loads are cancelled first, so that late frames from the old run do not mix
     * into the new one.
     */
    private fun restartThumbnails() {
        viewModel.cancelLoad()
        // The preview may show one of these bitmaps, so it lets go of it before they are recycled.
        ivPreview.setImageDrawable(null)
        thumbBitmaps.forEach { it?.recycle() }
        thumbBitmaps.clear()
        reloadThumbnails(editSettings.path, editSettings.duration)
    }

    private fun requestThumbnails(path: String, duration: Long) {
        viewModel.loadThumbnail(path, duration, thumbCount)
    }

    /**
     * The block given to the dialog marks the model changed, resets progress in the view model and
     * turns the ads timer back on.
     */
    private fun showProgressDialog(progress: Int, @StringRes title: Int?, @StringRes message: Int?) {
        val context = context ?: return
        progressDialogController.show(context, layoutInflater, progress, title, message) {
            editSettings.isChanged = true
            viewModel.resetProgress()
            AppPrefs.isAdsTimerOn = true
        }
    }
}
