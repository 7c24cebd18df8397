/*
 * A screen for placing Giphy stickers over a video, giving each sticker a time section on a
 * sequence bar, and returning the edited model to the fragment that opened it. onAttach works on a
 * copy of the VoomieEditorModel from the arguments. onViewCreated connects the sequence bar and
 * starts a preview at time 0; each frame that arrives rebuilds a thumbnail row, and the view model
 * fills that row one frame at a time. Stickers are added, selected and removed through the fingers
 * layout and the Giphy dialog. Before preview or Done, the on-screen geometry of each sticker is
 * converted into video coordinates, and Done delivers the model through onActivityResult.
 */
package com.belrivan.ui.screens.translucant.gifs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.cleveroad.fingers_layout.CustomFingersLayout
import com.cleveroad.fingers_layout.model.ExtendedViewListener
import com.cleveroad.fingers_layout.model.ViewClickListener
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.views.GifView
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.media.getDimensionPixelSize
import com.belrivan.media.logError
import com.belrivan.media.onLayoutReady
import com.belrivan.media.setClickListener
import com.belrivan.model.VoomieMakeModel
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.viewmodel.RequestCode
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.translucant.editor.SheetSlideCallback
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.belrivan.ui.view.VideoSequenceView
import com.belrivan.util.loadImage
import com.belrivan.util.millisToSeconds
import com.voomie.videolivewallpaper.R
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import app.util.ExtraKeys
import app.viewmodel.ImplementationException
import app.ext.show
import kotlin.math.ceil

class GifsEditorFragment : ToolbarInsetFragment<GifsEditorViewModel>(), View.OnClickListener,
    GiphyDialogFragment.GifSelectionListener {
    override val layoutId: Int = R.layout.fragment_gifs
    override val viewModelClass: Class<GifsEditorViewModel> = GifsEditorViewModel::class.java
    /**
     * Assigned in onViewCreated; touching it earlier, for example from onClick, throws because it
     * is lateinit.
     */
    private lateinit var optionsBottomSheet: BottomSheetBehavior<LinearLayout>
    /**
     * Holds the subscription that waits for thumbnail image loads; it is disposed on detach and
     * whenever the preview row is cleared.
     */
    private var previewDisposable: Disposable? = null
    /**
     * The sticker whose time section the sequence bar currently edits, or null when the bar spans
     * the whole video.
     */
    private var selectedGif: GifModel? = null
    private var editorModel: VoomieEditorModel? = null
    private var editorListener: TranslucentNavListener? = null
    /**
     * These defaults size the row until fillThumbnailRow has measured the layout and the video
     * size.
     */
    private var thumbWidth = 67
    private var thumbHeight = 126
    private var thumbCount = 16
    /**
     * Taken from the make model in onAttach; they stay 0 when the arguments carry no make model.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    private val thumbViews = arrayListOf<ImageView>()
    /**
     * Indexed like thumbViews, but it only grows in onThumbnailReady when frame indices arrive in
     * order.
     */
    private val thumbBitmaps = arrayListOf<Bitmap?>()
    private val sequenceObserver = Observer<Pair<Int, Bitmap>> { onThumbnailReady(it) }
    private val previewObserver = Observer<Bitmap> {
        requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(it)
    }
    /**
     * Each emission shows the frame and rebuilds the thumbnail row for the current video.
     */
    private val frameObserver = Observer<Bitmap> {
        requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(it)

        editorModel?.voomieMakeModel?.also { model ->
            fillThumbnailRow(model.voomiePath, model.voomieDuration)
            view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.getStartPositionForRealPreviewing()
        }
    }

    /**
     * The ads timer switched off by the preview button is switched back on here, and the edited
     * path, which may be null, is passed to the host.
     */
    private val modelObserver = Observer<VoomieEditorModel?> { model ->
        AppPrefs.isAdsTimerOn = true
        editorListener?.onPathChosen(model?.editedVoomiePath)
    }

    companion object Factory {
        /**
         * The same key names the argument bundle entry and the extra in the result Intent.
         */
        val modelExtraKey = ExtraKeys.buildKey(
            "VOOMIE_GIFS_EDITOR_MODEL_EXTRA",
            GifsEditorFragment::class.java
        )

        fun newInstance(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel) =
            GifsEditorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(modelExtraKey, voomieEditorModel)
                }
                // The request code comes back as targetRequestCode in returnResult.
                setTargetFragment(targetFragment, RequestCode.GIFS_EDITOR_REQUEST_CODE.value)
            }
    }

    /**
     * Recycled bitmaps must not be drawn again, so the preview lets go of them and the row views
     * are removed along with them.
     * Loading the preview at time 0 starts the chain: frameObserver rebuilds the thumbnail row.
     */
    private fun clearPreviews(path: String) {
        view?.findViewById<ImageView>(R.id.ivPreview)?.setImageBitmap(null)
        thumbBitmaps.forEach { it?.recycle() }
        thumbBitmaps.clear()
        view?.findViewById<LinearLayout>(R.id.llThumbnails)?.removeAllViews()
        thumbViews.clear()
        // Disposing drops the wait on the old row's image loads, so a stale row cannot start frame
        // loading.
        previewDisposable?.dispose()
        previewDisposable = null

        viewModel.loadPreview(path, 0L)
    }


    private fun applySelection() {
        normalizeGifPositions()

        returnResult()
    }

    private fun addGif() {
        // A null gif list also passes this check, because null differs from 5, so the picker
        // opens. Only a list of exactly five stickers shows the limit dialog.
        if (editorModel?.gifs?.size != 5)
            showGiphyPicker()
        else {
            AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_LIMIT_ERROR)
            showAlertDialog(
                R.string.gifs_limit_error,
                R.string.error
            )
        }
    }

    private fun previewGifs() {
        normalizeGifPositions()

        // The positions must be normalized first so the view model renders stickers where the user
        // left them.
        editorModel?.also { viewModel.previewModel(it) }
    }

    /**
     * Called when thumbnails arrive out of order: the view model is reset and the whole row is
     * rebuilt from the preview at 0.
     */
    private fun resetPreviewState() {
        viewModel.reset()
        thumbBitmaps.forEach { it?.recycle() }
        thumbBitmaps.clear()
        editorModel?.voomieMakeModel?.voomiePath
            ?.also { clearPreviews(it) }
    }

    /**
     * Converts each sticker's transformed view bounds into video pixel space. For example, a
     * 1080×1920 container over a 1080×1800 flContainer gives verticalOffset 60. With a 540×960
     * video, containerRatioY is 2, so a hit-rect top of 100 becomes yPos (100 + 60) / 2 = 80.
     */
    private fun normalizeGifPositions() {
        editorModel?.also { model ->
            val verticalOffset =
                (model.voomieMakeModel!!.containerHeight -
                        requireView().findViewById<FrameLayout>(R.id.flContainer)!!.height) / 2F
            val horizontalOffset =
                (model.voomieMakeModel!!.containerWidth -
                        requireView().findViewById<FrameLayout>(R.id.flContainer)!!.width) / 2F
            val containerRatioX = model.voomieMakeModel!!.containerWidth / videoWidth.toFloat()
            val containerRatioY = model.voomieMakeModel!!.containerHeight / videoHeight.toFloat()
            model.gifs.orEmpty().forEach { gif ->
                val gifView = gif.gifView ?: return@forEach
                val rect = Rect()
                // The hit rect includes translation, and for a rotated view it is the axis-aligned
                // bounding box. The rotation is therefore stored separately in angle.
                gifView.getHitRect(rect)
                gif.xPos = (rect.left + horizontalOffset) / containerRatioX
                gif.yPos = (rect.top + verticalOffset) / containerRatioY
                gif.angle = gifView.rotation
                // Unscaled width times scaleX gives the on-screen size before it is mapped to
                // video pixels.
                gif.width = (gifView.width * gifView.scaleX) / containerRatioX
                gif.height = (gifView.height * gifView.scaleY) / containerRatioY
            }
        }
    }

    /**
     * The target's onActivityResult is called directly with RESULT_OK, carrying this screen's copy
     * of the model, and then the screen closes.
     */
    private fun returnResult() {
        targetFragment?.also {
            val requestCode = targetRequestCode
            val data = Intent().apply {
                putExtra(modelExtraKey, editorModel)
            }
            it.onActivityResult(requestCode, Activity.RESULT_OK, data)
        }

        closeScreen()
    }

    private fun loadThumbnails(videoPath: String, duration: Long) {
        val callback = PublishSubject.create<Boolean>()
        // Every image load completion emits once. For each of the first thumbCount − 1 emissions
        // the subscriber calls startFrameLoad, and then the stream completes; with 16 thumbnails
        // that is up to 15 calls.
        previewDisposable = callback.take(thumbCount - 1L)
            .subscribe { startFrameLoad(videoPath, duration) }
        // One LayoutParams instance is shared by all thumbnail views.
        val layoutParams = LinearLayout.LayoutParams(thumbWidth, thumbHeight)
        repeat(thumbCount) {
            val image = ImageView(context)
            image.layoutParams = layoutParams
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            requireView().findViewById<LinearLayout>(R.id.llThumbnails).addView(image)
            thumbViews.add(image)
            (image.drawable as? BitmapDrawable)?.bitmap?.also {
                thumbBitmaps.add(it)
            }
            image.loadImage(videoPath) {
                callback.onNext(true)
            }
        }

        // When the bar is scrubbed, the preview shows the stored frame for that index. Indices not
        // yet loaded are ignored.
        view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.setPreviewIndexCallback(thumbViews.size) { index ->
            index.takeIf { it < thumbBitmaps.size }
                ?.let { thumbBitmaps[it] }
                ?.also { bitmap ->
                    requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(bitmap)
                }

        }
    }

    /**
     * Fits whole thumbnails across the row at the video's aspect ratio. For a 1080×120 row and a
     * 1080×1920 video, heightRatio is 16 and preferredThumbWidth is 67.5. That gives ceil(16) = 16
     * slots, thumbWidth 1080 / 16 = 67, and thumbCount 1080 / 67 = 16. Integer division happens
     * before ceil.
     */
    private fun fillThumbnailRow(videoPath: String, duration: Long) {
        view?.findViewById<LinearLayout>(R.id.llThumbnails)?.also { layout ->
            onLayoutReady(layout) { width, height ->
                if (width != 0 && height != 0 && videoWidth != 0 && videoHeight != 0) {
                    val heightRatio = videoHeight / height.toDouble()
                    val preferredThumbWidth = videoWidth / heightRatio

                    thumbWidth = width / ceil(width / preferredThumbWidth).toInt()
                    thumbHeight = height
                    thumbCount = ceil((width / thumbWidth).toDouble()).toInt()
                }

                loadThumbnails(videoPath, duration)
            }
        }
    }

    /**
     * Has no effect when no sticker is selected.
     */
    private fun updateSelectedSection(from: Float, to: Float) {
        selectedGif?.also { model ->
            model.startTime = from
            model.endTime = to
        }
    }

    /**
     * The picker offers GIFs, emoji and recents; this fragment receives the choice through
     * GifSelectionListener.
     */
    private fun showGiphyPicker() {
        val settings = GPHSettings(
            mediaTypes = arrayOf(
                GPHContentType.gif,
                GPHContentType.emoji,
                GPHContentType.recents
            )
        )
        val dialog = GiphyDialogFragment.newInstance(settings)
        dialog.gifSelectionListener = this
        dialog.show(childFragmentManager, "giphy_dialog")
    }

    /**
     * A frame is accepted only when its index equals the number already stored, so frames must
     * arrive as 0, 1, 2 and so on. Any gap or repeat triggers resetPreviewState. An index with no
     * matching view is ignored.
     */
    private fun onThumbnailReady(pair: Pair<Int, Bitmap>) {
        thumbViews.getOrNull(pair.first)?.also { imageView ->
            if (thumbBitmaps.size == pair.first) {
                // The full-size frame is kept for scrubbing, while the view shows a copy scaled to
                // the thumbnail size.
                thumbBitmaps.add(pair.first, pair.second)

                try {
                    imageView.setImageBitmap(
                        Bitmap.createScaledBitmap(
                            pair.second,
                            thumbWidth,
                            thumbHeight,
                            false
                        )
                    )
                } catch (error: NullPointerException) {
                    error.logError()
                }
            } else {
                resetPreviewState()
            }
        }
    }

    /**
     * A view can have only one parent, so the copied model gets a fresh GifView with the same
     * media, position, rotation and scale. The copy is not clickable or focusable, like newly
     * added stickers.
     */
    private fun copyGifView(view: GifView): GifView {
        val gifView = GifView(requireContext())
        gifView.layoutParams = view.layoutParams
        gifView.x = view.x
        gifView.y = view.y
        gifView.setMedia(view.media)
        gifView.isClickable = false
        gifView.isFocusableInTouchMode = false
        gifView.isFocusable = false
        gifView.translationX = view.translationX
        gifView.translationY = view.translationY
        gifView.translationZ = view.translationZ
        gifView.rotation = view.rotation
        gifView.scaleX = view.scaleX
        gifView.scaleY = view.scaleY
        return gifView
    }

    private fun startFrameLoad(videoPath: String, duration: Long) {
        viewModel.loadFrames(videoPath, duration, thumbCount)
    }

    /**
     * Connects the sequence bar to the video length, to the selected sticker's section, and to
     * preview frames at the scrubbed time.
     */
    private fun setupVideoCallbacks(model: VoomieMakeModel) {
        view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.also { sequenceView ->
            sequenceView.setVideoDurationMs(model.voomieDuration)
            sequenceView.setIsChangedCallback {
                AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_SELECT_SEQUENCE)
                val section = sequenceView.getSelectedSection() ?: return@setIsChangedCallback
                updateSelectedSection(section.first, section.second)
            }
            sequenceView.setFoundPreviewTimeCallback { timestamp ->
                sequenceView.context?.resources?.displayMetrics?.also {
                    viewModel.updatePreview(model.voomiePath, timestamp)
                }
            }
        }
    }

    /**
     * Clicking a sticker removes its entry from the model's gif list. The selection is then
     * cleared and the bar returns to the full duration.
     */
    private val fingersTouchListener = object : ViewClickListener {
        override fun onViewClick(view: View) {
            editorModel?.gifs?.indexOfFirst { it.gifView == view }
                ?.takeIf { it != -1 }
                ?.also { editorModel?.gifs?.removeAt(it) }

            selectedGif = null
            editorModel?.voomieMakeModel?.also { model ->
                requireView().findViewById<VideoSequenceView>(R.id.videoSequenceView)
                    .setSectionRange(0F, model.voomieDuration.millisToSeconds())
            }
        }
    }

    /**
     * On release, a sticker becomes selected and the bar shows its section. Releasing anything
     * else clears the selection and shows the full duration in seconds.
     */
    private var touchEventCallback: ExtendedViewListener? = object : ExtendedViewListener {
        override fun onViewReleased(view: View) {
            editorModel?.gifs?.firstOrNull { it.gifView == view }
                ?.also { model ->
                    selectedGif = model

                    requireView().findViewById<VideoSequenceView>(R.id.videoSequenceView).setSectionRange(
                        model.startTime,
                        model.endTime
                    )
                } ?: editorModel?.voomieMakeModel?.also { model ->
                selectedGif = null

                requireView().findViewById<VideoSequenceView>(R.id.videoSequenceView).setSectionRange(
                    0F,
                    model.voomieDuration.millisToSeconds()
                )
            }
        }
    }

    override fun didSearchTerm(term: String) {}

    override fun onDismissed(selectedContentType: GPHContentType) {
        AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_SELECT_CANCELED)
    }

    override fun observeViewModel() {
        viewModel.thumbnails.observe(this, sequenceObserver)
        viewModel.previewBitmap.observe(this, previewObserver)
        viewModel.frameBitmap.observe(this, frameObserver)
        viewModel.editorModelUpdates.observe(this, modelObserver)
    }

    /**
     * A new sticker is 300×300 and centred. It takes the bar's current section when nothing is
     * selected, and otherwise the whole video. It becomes the selection, joins the model and is
     * added to the fingers layout.
     */
    override fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType) {
        AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_SELECTED)
        val gifView = context?.let { GifView(it) }
        if (gifView != null) {

            gifView.apply {
                setMedia(media)
                isClickable = false
                isFocusableInTouchMode = false
                isFocusable = false
                layoutParams = FrameLayout.LayoutParams(300, 300, Gravity.CENTER)
            }

            val sequenceView = view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)
            // If a sticker is already selected, or the bar has no section, the fallback is 0 up to
            // the duration in seconds. If there is no duration either, no sticker is added.
            val range = sequenceView
                ?.takeIf { selectedGif == null }
                ?.getSelectedSection()
                ?: editorModel?.voomieMakeModel?.voomieDuration?.let { 0F to it.millisToSeconds() }

            if (range != null) {
                val model = GifModel(
                    startTime = range.first,
                    endTime = range.second
                )
                model.gifView = gifView
                selectedGif = model

                editorModel?.gifs?.add(model)

                requireView().findViewById<CustomFingersLayout>(R.id.fingersLayout).addView(gifView)
            }
        }
    }

    /**
     * The host activity must implement TranslucentNavListener; otherwise attaching throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        editorListener = context as? TranslucentNavListener
            ?: throw ImplementationException(TranslucentNavListener::class.java)

        // Edits on this screen work on a copy until Done. The make model and each gif are copied
        // and given new views, while texts and doodles keep the same list references.
        editorModel = arguments?.getParcelable<VoomieEditorModel>(modelExtraKey)?.let { model ->
            val newModel = VoomieEditorModel(
                currentFilterType = model.currentFilterType,
                editedVoomiePath = model.editedVoomiePath,
                voomieMakeModel = model.voomieMakeModel?.copy(),
                texts = model.texts,
                gifs = model.gifs.mapTo(mutableListOf()) {
                    val newModel = it.copy()
                    newModel.gifView = it.gifView?.let { view -> copyGifView(view) }
                    newModel
                },
                doodles = model.doodles
            )
            newModel.voomieMakeModel?.also { makeModel ->
                videoWidth = makeModel.voomieWidth
                videoHeight = makeModel.voomieHeight
            }
            newModel
        }
    }

    override val hasToolbar = true

    override val titleRes = R.string.gifs

    override fun onClick(view: View) {
        when (view.id) {
            R.id.bAddGif -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_ADD)

                addGif()
            }
            R.id.bPreview -> {
                AppPrefs.isAdsTimerOn = false

                AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_PREVIEW)

                previewGifs()
            }
            R.id.tvActionDone -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_APPLY)

                applySelection()
            }
            // The marker toggles the sheet between expanded and collapsed. In any other state the
            // sheet is left unchanged.
            R.id.ivMarker -> {
                optionsBottomSheet.state.let { state ->
                    optionsBottomSheet.state = when (state) {
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_HIDE_OPTIONS)
                            BottomSheetBehavior.STATE_COLLAPSED
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            AnalyticsTracker.logEvent(AnalyticsEvent.GIFS_SHOW_OPTIONS)
                            BottomSheetBehavior.STATE_EXPANDED
                        }
                        else -> null
                    } ?: return@let
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onViewCreated, so the SDK is configured before the picker first opens.
        Giphy.configure(requireContext(), "YOUR_GIPHY_API_KEY")
    }

    /**
     * For each sticker, the fingers layout is released, its callbacks are cleared, and that
     * sticker's view is detached. Without this, the copied views would keep a parent.
     */
    override fun onDestroyView() {
        editorModel?.also { model ->
            model.gifs.orEmpty().forEach { gif ->
                requireView().findViewById<CustomFingersLayout>(R.id.fingersLayout).apply {
                    release()
                    setTouchEventCallback(null)
                    removeViewListener(fingersTouchListener)
                    removeView(gif.gifView)
                }
            }
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        editorListener = null
        // This stops any pending wait for thumbnail loads once the host is gone.
        previewDisposable?.dispose()
        previewDisposable = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editorModel?.also {
            it.voomieMakeModel?.also { model ->
                setupVideoCallbacks(model)
                // Starts the chain at time 0 that builds the thumbnail row.
                clearPreviews(model.voomiePath)
            }
        }

        requireView().findViewById<CustomFingersLayout>(R.id.fingersLayout).apply {
            setPathEffectForSelector(
                DashPathEffect(
                    floatArrayOf(30F, 10F),
                    0F
                )
            )
            setViewListener(fingersTouchListener)
            this@GifsEditorFragment.touchEventCallback?.let { setTouchEventCallback(it) }
        }

        // Stickers restored from the model are put back in the layout and made visible.
        editorModel?.gifs.orEmpty().forEach { gif ->
            val gifView = gif.gifView ?: return@forEach

            requireView().findViewById<CustomFingersLayout>(R.id.fingersLayout).addView(gifView)
            gifView.show()
        }

        // The sheet opens expanded and cannot be dragged. Its peek height equals the expanded
        // offset, so only the marker button moves it.
        optionsBottomSheet = BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.llGifsOptions))
        with(optionsBottomSheet) {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = false
            isFitToContents = true
            isHideable = false
            expandedOffset = getDimensionPixelSize(R.dimen.options_dialog_offset)
            peekHeight = getDimensionPixelSize(R.dimen.options_dialog_offset)
            isDraggable = false
            // The marker icon follows the state: a hide icon when expanded, an open icon when
            // collapsed.
            setBottomSheetCallback(object : SheetSlideCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED -> R.drawable.ic_hide_sheet
                        BottomSheetBehavior.STATE_COLLAPSED -> R.drawable.ic_open_sheet
                        else -> null
                    }?.also {
                        requireView().findViewById<ImageView>(R.id.ivMarker).setImageResource(it)
                    }
                }
            })
        }

        setClickListener(
            this.view?.findViewById<View>(R.id.bPreview),
            this.view?.findViewById<View>(R.id.tvActionDone),
            this.view?.findViewById<View>(R.id.bAddGif),
            this.view?.findViewById<View>(R.id.ivMarker)
        )

        // Opens the picker each time the view is created, unless five stickers are already placed.
        addGif()
    }

}
