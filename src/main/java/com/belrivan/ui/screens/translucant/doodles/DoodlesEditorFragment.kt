/*
 * Runs a screen where the user draws doodles on a video frame, positions them over the video, and
 * gives each doodle a time range on a timeline. The fragment works on a model rebuilt from its
 * arguments. It shows a preview frame and a strip of thumbnails loaded through the view model.
 * Each new drawing opens a PaintView, and the finished strokes become a square ImageView inside a
 * CustomFingersLayout. On Done, every doodle's on-screen geometry is converted into video pixels
 * and the model goes back to the target fragment. The mode field decides which panels are visible,
 * and selectedDoodle links the timeline range to the view the user last touched.
 */
package com.belrivan.ui.screens.translucant.doodles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cleveroad.colorpicker.ColorAdapter
import com.cleveroad.colorpicker.ColorItem
import com.cleveroad.colorpicker.ColorSelectedListener
import com.cleveroad.fingers_layout.CustomFingersLayout
import com.cleveroad.fingers_layout.model.ExtendedViewListener
import com.cleveroad.fingers_layout.model.ViewClickListener
import com.cleveroad.triangle_seek_bar.ProgressListener
import com.cleveroad.triangle_seek_bar.TriangleSeekBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.RequestCode
import com.belrivan.media.ImageSaver
import com.belrivan.media.getDimensionPixelSize
import com.belrivan.media.logError
import com.belrivan.media.onLayoutReady
import com.belrivan.media.setClickListener
import com.belrivan.model.VoomieMakeModel
import com.belrivan.editor.model.DoodleModel
import com.belrivan.editor.model.VoomieEditorModel as EditorModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.translucant.editor.SheetSlideCallback
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.belrivan.ui.view.VideoSequenceView
import com.belrivan.util.millisToSeconds
import com.belrivan.util.loadImage
import com.belrivan.util.setChildByFlag
import com.belrivan.util.setViewsHidden
import com.belrivan.util.showViews
import com.voomie.videolivewallpaper.R
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import app.ext.getBitmap
import app.ext.show
import app.viewmodel.ImplementationException
import app.util.ExtraKeys
import paint.view.PaintView
import paint.view.PaintViewCallback
import paint.view.model.CroppedBitmap
import paint.view.model.PaintViewMode
import java.lang.ref.WeakReference

/**
 * Editor fragment for drawing doodles and placing them on the video and its timeline.
 * Start fragment with [DoodlesEditorFragment.newInstance] passing the [EditorModel] as an argument stored under [DoodlesEditorFragment.getModelExtraKey].
 * The doodles created are added to a copy of the passed [EditorModel], which is returned as a result.
 */
class DoodlesEditorFragment : ToolbarInsetFragment<EditViewModel>(), ColorSelectedListener, View.OnClickListener,
    ProgressListener,
    PaintViewCallback {

    override val layoutId: Int = R.layout.fragment_doodles
    override val viewModelClass = EditViewModel::class.java

    companion object {
        private val MODEL_EXTRA_KEY =
            ExtraKeys.buildKey("VOOMIE_DOODLES_EDITOR_MODEL_EXTRA", DoodlesEditorFragment::class.java)

        /**
         * Key of the model extra in the arguments and in the result of [DoodlesEditorFragment].
         */
        fun getModelExtraKey(): String {
            return MODEL_EXTRA_KEY
        }

        /**
         * Create a new instance of [DoodlesEditorFragment],
         * this fragment will set the target fragment programmatically.
         * The result is delivered with result code [Activity.RESULT_OK].
         * @param targetFragment The fragment handling the result in
         * [Fragment.onActivityResult] with  the request code [RequestCode.DOODLE_EDITOR_REQUEST_CODE].
         * @param voomieEditorModel The model to edit and pass as result.
         */
        fun newInstance(
            targetFragment: Fragment,
            voomieEditorModel: EditorModel
        ): DoodlesEditorFragment {
            val fragment = DoodlesEditorFragment()
            val args = Bundle()
            // The model is stored as a Parcelable. onAttach reads it back and builds its own model
            // from it, copying the doodles and giving each one a cloned view.
            args.putParcelable(MODEL_EXTRA_KEY, voomieEditorModel)
            fragment.arguments = args
            // returnResult later calls onActivityResult on this target with targetRequestCode, so
            // the result reaches the fragment given here.
            fragment.setTargetFragment(
                targetFragment,
                RequestCode.DOODLE_EDITOR_REQUEST_CODE.value
            )
            return fragment
        }
    }

    /**
     * The hosting activity, cast in onAttach. It receives the edited video path when a preview
     * finishes processing, and it is cleared in onDetach.
     */
    private var listener: PathCallback? = null
    /**
     * Video width and height in pixels, taken from voomieMakeModel in onAttach. They stay 0 when
     * no model was passed, and then prepareThumbnails keeps the default thumbnail sizes.
     */
    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    /**
     * Default thumbnail size and count. They are used as they are when the strip or the canvas has
     * a zero dimension; otherwise prepareThumbnails recomputes all three.
     */
    private var thumbnailWidth: Int = 67
    private var thumbnailHeight: Int = 126
    private var thumbnailCount: Int = 16
    /**
     * Parallel lists: index i of thumbnailBitmaps holds the frame shown by thumbnailViews[i].
     * updateThumbnail only appends in index order, and the timeline's preview index reads from the
     * bitmap list.
     */
    private val thumbnailViews: MutableList<ImageView> = mutableListOf()
    private val thumbnailBitmaps: MutableList<Bitmap?> = mutableListOf()
    /**
     * Current UI state. setMode compares against it before writing it last, so the select modes
     * can skip their work when re-entered.
     */
    private var mode: EditMode = EditMode.NONE
    /**
     * Waits for all thumbnail views to load. It is disposed in reloadPreview and in onDetach.
     */
    private var subscription: Disposable? = null
    /**
     * The fragment's own model, built in onAttach. Doodles are added to and removed from its list,
     * and returnResult sends it back.
     */
    private var editorModel: EditorModel? = null
    private var colorAdapter: ColorAdapter? = null
    /**
     * The doodle being drawn in create mode, or the one whose view was last released in the
     * fingers layout. Timeline changes are written into it, and null means the timeline shows the
     * whole video.
     */
    private var selectedDoodle: DoodleModel? = null
    /**
     * Exists only while a drawing is open. It is created in MODE_CREATE_NEW and removed from
     * bitmapContainer in finishDrawing or onBackPressed.
     */
    private var paintView: PaintView? = null

    /**
     * Options panel behaviour, assigned in onViewCreated before any marker click can reach
     * onClick.
     */
    private lateinit var optionsBottomSheet: BottomSheetBehavior<LinearLayout>
    private val fingersListener = object : ViewClickListener {
        // Called by the fingers layout for a click on one of its views. The doodle owning that
        // view, if any, is removed from the model. The selection is then cleared, so the timeline
        // falls back to the range from 0 to the video duration.
        override fun onViewClick(view: View) {
            val deletionIndex = editorModel?.doodles?.indexOfFirst { it.imageView == view }.takeIf { it != -1 }
            deletionIndex?.let {
                editorModel?.doodles?.removeAt(it)
            }

            selectedDoodle = null
            editorModel?.voomieMakeModel?.voomieDuration?.let {
                this@DoodlesEditorFragment.view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)!!
                    .setSectionRange(0f, it.millisToSeconds())
            }
        }
    }

    private var touchCallback: ExtendedViewListener? = object : ExtendedViewListener {
        // When a touch on a child view ends, the doodle that owns that view becomes selected and
        // the timeline shows its start and end. A view with no doodle clears the selection and
        // shows the whole video. If no doodle matches and the duration is unknown, nothing
        // changes.
        override fun onViewReleased(view: View) {
            val doodleModel = editorModel?.doodles?.firstOrNull { it.imageView == view }
            doodleModel?.let { doodle ->
                selectedDoodle = doodle
                this@DoodlesEditorFragment.view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)!!
                    .setSectionRange(doodle.startTime, doodle.endTime)
            } ?: run {
                editorModel?.voomieMakeModel?.voomieDuration?.let { duration ->
                    selectedDoodle = null
                    this@DoodlesEditorFragment.view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)!!
                        .setSectionRange(0f, duration.millisToSeconds())
                }
            }
        }
    }

    /**
     * Receives (index, frame) pairs for the thumbnail strip from the view model.
     */
    private val sectionObserver: Observer<Pair<Int, Bitmap>> = Observer {
        updateThumbnail(it)
    }
    /**
     * A frame at a time the timeline asked for. It is shown in the main image only.
     */
    private val bitmapObserver: Observer<Bitmap?> = Observer { showBitmap(it) }
    /**
     * The frame at 0 ms requested by reloadPreview. Besides being shown, its arrival starts
     * thumbnail preparation.
     */
    private val previewObserver: Observer<Bitmap?> = Observer { showPreviewBitmap(it) }
    /**
     * The model produced by the preview process started in onPreviewClicked.
     */
    private val modelObserver: Observer<EditorModel?> = Observer { onEditorModelChanged(it) }


    /**
     * Copies a timeline range into the selected doodle. With no selection the range is dropped, so
     * moving the timeline then stores nothing.
     */
    private fun applySelectedSection(start: Float, end: Float) {
        selectedDoodle?.let { doodle ->
            doodle.startTime = start
            doodle.endTime = end
        }
    }

    /**
     * Set the VideoSequence object to show the selected section and load the
     * preview of the video at the specified time.
     */
    private fun showVideoSequence(model: VoomieMakeModel) {
        view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.let { videoSequence ->

            videoSequence.setVideoDurationMs(model.voomieDuration)
            // Each user change of the section is logged. When a section exists, its bounds are
            // written to the selected doodle's start and end.
            videoSequence.setIsChangedCallback {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_SELECT_SEQUENCE)
                videoSequence.getSelectedSection()?.let { section ->
                    applySelectedSection(section.first, section.second)
                }
            }

            // When the timeline picks a preview time, the full frame at that time is loaded and
            // returns through bitmapObserver to showBitmap. The load only runs when display
            // metrics can be reached through the timeline's context.
            videoSequence.setFoundPreviewTimeCallback { time ->
                videoSequence.context?.resources?.displayMetrics?.let {
                    viewModel.loadOriginalBitmap(model.voomiePath, time)
                }
            }
        }
    }

    /**
     * Drops all thumbnail bitmaps (the preview lets go of them too) and views, then requests the
     * frame at 0 ms. Its arrival in
     * showPreviewBitmap starts thumbnail preparation.
     */
    private fun reloadPreview(videoPath: String) {
        view?.findViewById<ImageView>(R.id.imageView)?.setImageBitmap(null)
        thumbnailBitmaps.forEach { bitmap ->
            bitmap?.recycle()
        }

        thumbnailBitmaps.clear()
        view?.findViewById<LinearLayout>(R.id.thumbnailContainer)?.removeAllViews()
        thumbnailViews.clear()

        // Disposing the old subscription stops a pending thumbnail request for the previous strip,
        // whose views were just removed.
        subscription?.dispose()
        subscription = null
        viewModel.loadPreview(videoPath, 0L)
    }

    /**
     * Done has two meanings. While a drawing is open (any of the four listed modes), it only
     * closes the drawing. Otherwise it writes the final geometry of every doodle and returns the
     * model. For example, in MODE_SELECT_COLOR Done finishes the drawing and the screen stays; in
     * MODE_CHANGE_TIME it closes the screen.
     */
    private fun applyDoodles() {
        if (mode == EditMode.MODE_CREATE_NEW
            || mode == EditMode.MODE_SELECT_PEN
            || mode == EditMode.MODE_SELECT_ERASER
            || mode == EditMode.MODE_SELECT_COLOR
        ) {
            AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_APPLY)
            finishDrawing()
        } else {
            AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_APPLY)
            updateSequencePositions()
            returnResult()
        }
    }

    /**
     * Runs once after view creation, so the screen opens straight into a new drawing. Because the
     * pen is set first, the pen call inside enterCreateMode is skipped: setMode ignores a select
     * mode that is already current.
     */
    private fun selectPenAfterDelay() {
        setMode(EditMode.MODE_SELECT_PEN)
        onAddDoodle()
    }

    private fun onAddDoodle() {
        // At most five doodles are allowed. With five already in the model, the user gets an error
        // and the timeline mode instead of a new canvas. A null model or doodle list does not
        // equal 5, so it counts as below the limit.
        if (editorModel?.doodles?.size == 5) {
            AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_LIMIT_ERROR)
            showAlertDialog(R.string.doodles_limit_error, R.string.error)
            setMode(EditMode.MODE_CHANGE_TIME)
        } else {
            enterCreateMode()
        }
    }

    private fun onPreviewClicked() {
        // Geometry is written into the doodles first, so the processed preview uses the current
        // positions. The result comes back through previewVoomieLD to onEditorModelChanged.
        updateSequencePositions()
        editorModel?.let {
            viewModel.startVoomieProcess(it)
        }
    }

    private fun onEditorModelChanged(model: EditorModel?) {
        // Turns the ads timer back on; the preview button turned it off before processing started.
        AppPrefs.isAdsTimerOn = true

        // The path may be null when no model arrived, and the activity receives it as it is.
        listener?.onPathChosen(model?.editedVoomiePath)
    }

    private fun resetEditor() {
        // Stops the running thumbnail load before its bitmaps are recycled, then rebuilds the
        // preview and the strip from scratch. updateThumbnail calls this when frames arrive out of
        // order.
        viewModel.cancelThumbnailLoad()
        thumbnailBitmaps.forEach { bitmap ->
            bitmap?.recycle()
        }

        thumbnailBitmaps.clear()
        editorModel?.voomieMakeModel?.voomiePath?.let {
            reloadPreview(it)
        }
    }

    private fun updateSequencePositions() {
        // The offsets and ratios relate three sizes: the container the video was made for (the
        // container width and height in voomieMakeModel), the videoContainer view on this screen,
        // and the video itself (canvasWidth and canvasHeight). For example, a container height of
        // 1000 and a videoContainer height of 800 give a verticalOffset of 100.
        val model = editorModel ?: return
        val verticalOffset =
            (model.voomieMakeModel!!.containerHeight - view?.findViewById<FrameLayout>(R.id.videoContainer)!!.height) / 2f
        val horizontalOffset =
            (model.voomieMakeModel!!.containerWidth - view?.findViewById<FrameLayout>(R.id.videoContainer)!!.width) / 2f
        // Container pixels per video pixel. For example, a container width of 2160 over a video
        // width of 1080 gives 2, and dividing by it turns container coordinates into video
        // coordinates.
        val widthRatio = model.voomieMakeModel!!.containerWidth.toFloat() / canvasWidth.toFloat()
        val heightRatio = model.voomieMakeModel!!.containerHeight.toFloat() / canvasHeight.toFloat()

        for (doodle in model.doodles) {
            val view = doodle.imageView ?: continue

            val hitRect = Rect()
            view.getHitRect(hitRect)

            // Where the drawable is actually drawn inside the view, after the ImageView's own
            // scaling.
            val imageBound = getImageBounds(view)

            // The four corners are rotated about the centre of the bounds by the view's rotation.
            // The smallest x and y of the result give the top-left of the box that encloses the
            // rotated doodle.
            val coordinates = floatArrayOf(
                imageBound.left, imageBound.top, // top left
                imageBound.right, imageBound.top, // top right
                imageBound.right, imageBound.bottom, // bottom right
                imageBound.left, imageBound.bottom // bottom left
            )

            val m = Matrix()
            m.setRotate(view.rotation, imageBound.centerX(), imageBound.centerY())
            m.mapPoints(coordinates)
            // A doodle whose view yields no bitmap keeps its previous geometry.
            val bitmap = doodle.imageView?.getBitmap() ?: continue
            val xPoints = listOf(coordinates[0], coordinates[2], coordinates[4], coordinates[6])
            val yPoints = listOf(coordinates[1], coordinates[3], coordinates[5], coordinates[7])
            val left = xPoints.minOrNull()!!
            val top = yPoints.minOrNull()!!
            // Converts the rotated box's top-left from view pixels to video pixels. It takes the
            // position in the container (the view scales about its centre), adds the centring
            // offset, and divides by the video-to-canvas ratio. For example, with widthRatio 2,
            // view.x 100, scaleX 1, left 10 and horizontalOffset 20, x = (100 + 10 + 20) / 2 = 65.
            doodle.xPos = (view.x + left * view.scaleX + view.width / 2f * (1 - view.scaleX) + horizontalOffset) / widthRatio
            doodle.yPos = (view.y + top * view.scaleY + view.height / 2f * (1 - view.scaleY) + verticalOffset) / heightRatio
            doodle.angle = view.rotation
            // Size is the bitmap's pixel size times the view scale, in video pixels. For example,
            // a 200 px wide bitmap at scaleX 1.5 with widthRatio 2 gives 150. The angle above is
            // the view's rotation, stored unchanged.
            doodle.width = bitmap.width * view.scaleX / widthRatio
            doodle.height = bitmap.height * view.scaleY / heightRatio
        }
    }

    /**
     * Turns the open drawing into a doodle. cropToStrokes gives the stroke area as a bitmap with
     * its position. That bitmap is saved to a new file, and the doodle's view loads it from that
     * path. When the crop or the doodle is null, nothing is added, the selection is cleared, and
     * the screen goes to MODE_CHANGE_TIME instead of MODE_CREATED.
     */
    private fun finishDrawing() {
        var newMode = EditMode.MODE_CHANGE_TIME
        val croppedBitmap: CroppedBitmap? = paintView?.cropToStrokes()
        val doodleModel: DoodleModel? = selectedDoodle
        if (croppedBitmap != null && doodleModel != null) {
            val imageFile = ImageSaver.createImageFile(requireContext())
            ImageSaver.saveBitmap(imageFile, croppedBitmap.bitmap)
            doodleModel.doodleBitmapFilePath = imageFile.path
            val imageView = ImageView(context!!)
            val doodleWidth = croppedBitmap.bitmap.width
            val doodleHeight = croppedBitmap.bitmap.height
            val size: Int
            var xOffset = 0
            var yOffset = 0
            // The view is made square using the larger side, and its position moves back by half
            // the difference. This keeps the centred image where the strokes were. For example, a
            // 300 x 100 crop at (50, 200) gives a 300 px square, a yOffset of 100, and the view at
            // (50, 100).
            if (doodleWidth > doodleHeight) {
                size = croppedBitmap.bitmap.width
                yOffset = (croppedBitmap.bitmap.width - croppedBitmap.bitmap.height) / 2
            } else {
                size = croppedBitmap.bitmap.height
                xOffset = (croppedBitmap.bitmap.height - croppedBitmap.bitmap.width) / 2
            }

            imageView.layoutParams = FrameLayout.LayoutParams(size, size)
            imageView.setImageURI(Uri.parse(doodleModel.doodleBitmapFilePath))
            imageView.x = croppedBitmap.x - xOffset
            imageView.y = croppedBitmap.y - yOffset
            doodleModel.imageView = imageView
            // The doodle is added to the model here. MODE_CREATED then attaches the same view to
            // the fingers layout through selectedDoodle.
            editorModel?.doodles?.add(doodleModel)
            newMode = EditMode.MODE_CREATED
        } else {
            selectedDoodle = null
        }
        // The canvas is removed in both outcomes, so leaving the drawing never leaves a PaintView
        // behind.
        paintView?.let {
            view?.findViewById<FrameLayout>(R.id.bitmapContainer)?.removeView(it)
        }
        paintView = null

        setMode(newMode)
    }

    private fun returnResult() {
        // Without a target fragment nothing is delivered, but the screen still closes.
        targetFragment?.let {
            val data = Intent()
            data.putExtra(MODEL_EXTRA_KEY, editorModel)
            it.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }

        closeScreen()
    }

    private fun loadThumbnails(videoPath: String, duration: Long) {
        // Each loaded thumbnail view emits once. Skipping thumbnailCount - 1 emissions and taking
        // one means the request fires on the last load. With 16 views, the 16th callback triggers
        // exactly one requestThumbnails call.
        val subject = PublishSubject.create<Boolean>()
        // Thumbnails are requested once every frame view has finished loading
        subscription = subject.skip((thumbnailCount - 1).toLong()).take(1)
            .subscribe {
                requestThumbnails(
                    videoPath,
                    duration
                )
            }
        // One layout params object, sized by prepareThumbnails, is shared by every view in the
        // strip.
        val layoutParams = LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight)
        for (i in 0 until thumbnailCount) {
            val imageView = ImageView(context)
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            view?.findViewById<LinearLayout>(R.id.thumbnailContainer)!!.addView(imageView)
            thumbnailViews.add(imageView)
            val imageBitmap = imageView.drawable
            if (imageBitmap is BitmapDrawable) {
                imageBitmap.bitmap?.let { thumbnailBitmaps.add(it) }
            }

            // The completion callback of loadImage feeds the subject above.
            imageView.loadImage(
                videoPath,
                true
            ) { subject.onNext(true) }
        }

        // Tells the timeline how many preview slots exist. When it reports an index, the stored
        // frame for that slot is shown in the main image, and indices with no bitmap yet are
        // ignored.
        view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)!!.setPreviewIndexCallback(thumbnailViews.size) { index ->
            if (index < thumbnailBitmaps.size) {
                thumbnailBitmaps[index]?.let { bitmap ->
                    view?.findViewById<ImageView>(R.id.imageView)!!.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun prepareThumbnails(videoPath: String, duration: Long) {
        // Waits for the strip's layout so its real size is known, then fits frames that keep the
        // video's aspect ratio. Example: a 1000 x 100 strip and a 1080 x 1920 video give a
        // heightRatio of 19.2 and a frame width of 56.25. That is ceil(17.78) = 18 frames, so
        // thumbnailWidth is 1000 / 18 = 55 and thumbnailCount is 18. If any size is zero, the
        // defaults are kept.
        view?.findViewById<LinearLayout>(R.id.thumbnailContainer)?.let { container ->
            onLayoutReady(container) { width, height ->
                if (!(width == 0 || height == 0 || canvasWidth == 0 || canvasHeight == 0)) {
                    val heightRatio = canvasHeight.toDouble() / height
                    val framesPerWidth = Math.ceil(width / (canvasWidth / heightRatio)).toInt()
                    thumbnailWidth = width / framesPerWidth
                    thumbnailHeight = height
                    thumbnailCount = Math.ceil((width / thumbnailWidth).toDouble()).toInt()
                }

                loadThumbnails(videoPath, duration)
            }
        }
    }

    /**
     * Shows a frame requested by timeline position and leaves the thumbnails untouched.
     */
    private fun showBitmap(bitmap: Bitmap?) {
        view?.findViewById<ImageView>(R.id.imageView)!!.setImageBitmap(bitmap)
    }

    /**
     * Each frame from loadPreview also prepares the strip for the current video, and
     * getStartPositionForRealPreviewing is called on the timeline.
     */
    private fun showPreviewBitmap(bitmap: Bitmap?) {
        view?.findViewById<ImageView>(R.id.imageView)!!.setImageBitmap(bitmap)
        editorModel?.voomieMakeModel?.let {
            prepareThumbnails(it.voomiePath, it.voomieDuration)
            view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.getStartPositionForRealPreviewing()
        }
    }

    /**
     * Frames must arrive in index order: a frame is stored only when its index equals the number
     * already stored. For example, with 3 stored, index 3 is appended and shown scaled to the
     * thumbnail size, while index 5 makes resetEditor restart the whole strip. Indices with no
     * view are ignored. A NullPointerException while scaling is logged, and the view keeps its
     * previous image.
     */
    private fun updateThumbnail(newValue: Pair<Int, Bitmap>) {
        thumbnailViews.getOrNull(newValue.first)?.let { imageView ->
            if (thumbnailBitmaps.size == newValue.first) {
                thumbnailBitmaps.add(newValue.first, newValue.second)
                try {
                    imageView.setImageBitmap(
                        Bitmap.createScaledBitmap(
                            newValue.second,
                            thumbnailWidth,
                            thumbnailHeight,
                            false
                        )
                    )
                } catch (e: NullPointerException) {
                    e.logError()
                }
            } else {
                resetEditor()
            }
        }
    }

    /**
     * Switches panels for the new state, then records it. Create mode builds the canvas and picks
     * the doodle's time range. MODE_CREATED attaches the finished doodle view. The three select
     * modes change only the tool panels, and only when the mode actually changes; any other mode
     * just updates the field.
     */
    private fun setMode(newMode: EditMode) {
        when (newMode) {
            // Timeline state: the drawing tools and canvas are hidden, the timeline is shown, and
            // the fingers layout is enabled again.
            EditMode.MODE_CHANGE_TIME -> {
                setViewsHidden(arrayOf(
                    view?.findViewById(R.id.cardViewLeftParent),
                    view?.findViewById(R.id.bitmapContainer)
                ), true)

                showViews(
                    view?.findViewById(R.id.layoutSequence)
                )

                view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)
                    ?.setEnabled(true)
            }
            EditMode.MODE_CREATE_NEW -> {
                // A fresh canvas fills bitmapContainer and reports undo and redo availability back
                // to this fragment.
                paintView = PaintView(context!!)
                paintView!!.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                paintView!!.paintViewCallback = this
                // With nothing selected, the new doodle takes the timeline's current section. If a
                // doodle was selected, or the timeline has no section, the range covers the whole
                // video, from 0 to the duration converted by millisToSeconds. Without a range, no
                // new DoodleModel is created.
                val range = view?.findViewById<VideoSequenceView>(R.id.videoSequenceView)?.getSelectedSection()
                    ?.takeIf { selectedDoodle == null }
                    ?: editorModel?.voomieMakeModel?.voomieDuration?.let { 0f to it.millisToSeconds() }
                range?.let {
                    selectedDoodle = DoodleModel(it.first, it.second)
                }

                view?.findViewById<FrameLayout>(R.id.bitmapContainer)?.addView(paintView)
                // The fingers layout is disabled while drawing. The timeline state and the created
                // state enable it again.
                view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)
                    ?.setEnabled(false)
                setViewsHidden(arrayOf(
                    view?.findViewById(R.id.layoutSequence)
                ), true)

                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES)
                showViews(
                    view?.findViewById(R.id.cardViewLeftParent),
                    view?.findViewById(R.id.bitmapContainer)
                )
                setupColorList()
            }
            EditMode.MODE_CREATED -> {
                setViewsHidden(arrayOf(
                    view?.findViewById(R.id.cardViewLeftParent),
                    view?.findViewById(R.id.bitmapContainer)
                ), true)

                view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)
                    ?.setEnabled(true)
                showViews(
                    view?.findViewById(R.id.layoutSequence)
                )
                // The view built in finishDrawing becomes a child of the fingers layout, where
                // clicks and touch releases reach fingersListener and touchCallback.
                selectedDoodle?.imageView?.let {
                    view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)!!
                        .addView(it)
                }
            }
            EditMode.MODE_SELECT_PEN -> {
                // Each select mode flips the three switchers so that only its own shows the active
                // child. It shows its own controls and hides the others'. Pen and eraser also set
                // the PaintView's mode.
                if (mode != newMode) {
                    view?.findViewById<ViewSwitcher>(R.id.vsPen)
                        ?.setChildByFlag(true)
                    view?.findViewById<ViewSwitcher>(R.id.vsEraser)
                        ?.setChildByFlag(false)
                    view?.findViewById<ViewSwitcher>(R.id.vsColor)
                        ?.setChildByFlag(false)
                    setViewsHidden(arrayOf(
                        view?.findViewById(R.id.ivShowColorList),
                        view?.findViewById(R.id.rvColors),
                        view?.findViewById(R.id.tvEraserTitle),
                        view?.findViewById(R.id.tsbEraser)
                    ), true)

                    showViews(
                        view?.findViewById(R.id.tvPenTitle),
                        view?.findViewById(R.id.tsbPen)
                    )

                    paintView?.paintViewMode = PaintViewMode.DRAW
                }
            }
            EditMode.MODE_SELECT_ERASER -> {
                if (mode != newMode) {
                    view?.findViewById<ViewSwitcher>(R.id.vsPen)
                        ?.setChildByFlag(false)
                    view?.findViewById<ViewSwitcher>(R.id.vsEraser)
                        ?.setChildByFlag(true)
                    view?.findViewById<ViewSwitcher>(R.id.vsColor)
                        ?.setChildByFlag(false)
                    setViewsHidden(arrayOf(
                        view?.findViewById(R.id.ivShowColorList),
                        view?.findViewById(R.id.rvColors),
                        view?.findViewById(R.id.tvPenTitle),
                        view?.findViewById(R.id.tsbPen)
                    ), true)

                    showViews(
                        view?.findViewById(R.id.tvEraserTitle),
                        view?.findViewById(R.id.tsbEraser)
                    )
                    paintView?.paintViewMode = PaintViewMode.ERASE
                }
            }
            EditMode.MODE_SELECT_COLOR -> {
                if (mode != newMode) {
                    view?.findViewById<ViewSwitcher>(R.id.vsPen)
                        ?.setChildByFlag(false)
                    view?.findViewById<ViewSwitcher>(R.id.vsEraser)
                        ?.setChildByFlag(false)
                    view?.findViewById<ViewSwitcher>(R.id.vsColor)
                        ?.setChildByFlag(true)
                    setViewsHidden(arrayOf(
                        view?.findViewById(R.id.tvPenTitle),
                        view?.findViewById(R.id.tsbPen),
                        view?.findViewById(R.id.tvEraserTitle),
                        view?.findViewById(R.id.tsbEraser)
                    ), true)

                    showViews(
                        view?.findViewById(R.id.ivShowColorList),
                        view?.findViewById(R.id.rvColors)
                    )
                    // A result of -1 from indexOfFirst means no colour is checked, so there is
                    // nothing to scroll to.
                    val toCheckIndex: Int? =
                        colorAdapter?.items?.indexOfFirst { it.isChecked }.takeIf { it != -1 }
                    toCheckIndex?.let {
                        // Scroll to selected color position
                        view?.findViewById<RecyclerView>(R.id.rvColors)!!
                            .scrollToPosition(it)
                    }
                }
            }
            else -> {

            }
        }

        mode = newMode
    }

    /**
     * Builds a new view with the same geometry and bitmap, so a copied doodle can be added to this
     * screen's fingers layout. The layoutParams object is the same instance as the source's.
     */
    private fun cloneImageView(imageView: ImageView): ImageView {
        return ImageView(requireContext()).apply {
            layoutParams = imageView.layoutParams
            x = imageView.x
            y = imageView.y
            setImageBitmap(imageView.getBitmap())
            translationX = imageView.translationX
            translationY = imageView.translationY
            translationZ = imageView.translationZ
            rotation = imageView.rotation
            scaleX = imageView.scaleX
            scaleY = imageView.scaleY
        }
    }

    /**
     * Home acts like back: an open drawing is discarded instead of the screen being left.
     */
    override fun onHomePressed() {
        if (!onBackPressed()) {
            super.onHomePressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity must implement PathCallback; otherwise attaching throws
        // ImplementationException.
        listener = context as? PathCallback
            ?: throw ImplementationException(PathCallback::class.java)
        val passedModel: EditorModel? =
            arguments?.getParcelable(MODEL_EXTRA_KEY)

        if (passedModel != null) {
            // The model is rebuilt with a copy of voomieMakeModel and of each doodle, and each
            // copied doodle gets a cloned view. Moving or removing doodles here therefore acts on
            // these clones, not on the views in the passed model.
            val restoredEditorModel = EditorModel(
                currentFilterType = passedModel.currentFilterType,
                editedVoomiePath = passedModel.editedVoomiePath,
                voomieMakeModel = passedModel.voomieMakeModel?.copy(),
                gifs = passedModel.gifs,
                texts = passedModel.texts,
                doodles = passedModel.doodles.mapTo(mutableListOf()) { doodle ->
                    doodle.copy().apply {
                        imageView = doodle.imageView?.let { cloneImageView(it) }
                    }
                }
            )

            editorModel = restoredEditorModel

            restoredEditorModel.voomieMakeModel?.let {
                // The video dimensions become the canvas size used for coordinate ratios and
                // thumbnail sizing.
                canvasWidth = it.voomieWidth
                canvasHeight = it.voomieHeight
            }
        } else {
            // Without a passed model no video is shown, and returnResult puts a null model in the
            // result.
            editorModel = null
        }
    }

    /**
     * Back is consumed while a drawing is open, as in applyDoodles. The unfinished drawing and its
     * doodle are discarded.
     */
    override fun onBackPressed(): Boolean {
        var handled = false

        if (mode == EditMode.MODE_CREATE_NEW
            || mode == EditMode.MODE_SELECT_PEN
            || mode == EditMode.MODE_SELECT_ERASER
            || mode == EditMode.MODE_SELECT_COLOR
        ) {
            paintView?.let {
                view?.findViewById<FrameLayout>(R.id.bitmapContainer)?.removeView(it)
            }
            paintView = null
            selectedDoodle = null
            // Returning to the timeline state enables the fingers layout again. The selection is
            // dropped so the timeline no longer points at the discarded doodle.
            setMode(EditMode.MODE_CHANGE_TIME)
            handled = true
        }

        return handled
    }

    override fun onDestroyView() {
        // For each doodle, the fingers layout is released, its callbacks and listener are removed,
        // and that doodle's view is taken out of it. This lets onViewCreated attach the views
        // again to a recreated layout.
        editorModel?.doodles?.forEach { doodle ->
            view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)!!
                .apply {
                    release()
                    setTouchEventCallback(null)
                    removeViewListener(fingersListener)
                }
            view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)?.removeView(doodle.imageView)
        }

        super.onDestroyView()
    }

    override fun onDetach() {
        // The subscription is disposed here as well as in reloadPreview, so no thumbnail request
        // fires after the fragment detaches.
        listener = null
        subscription?.dispose()
        subscription = null

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The timeline callbacks are set up first, then the frame at 0 ms is requested; its
        // arrival builds the thumbnail strip.
        editorModel?.voomieMakeModel?.let {
            showVideoSequence(it)
            reloadPreview(it.voomiePath)
        }

        // The dashed path effect is set as the fingers layout's selector effect. The click
        // listener and touch callback set here are removed again in onDestroyView.
        val fingersLayout = this.view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)!!

        fingersLayout
            .apply {
                setPathEffectForSelector(DashPathEffect(floatArrayOf(30f, 10f), 0f))
                setViewListener(fingersListener)
            }
        touchCallback?.let { fingersLayout.setTouchEventCallback(it) }

        // Doodles copied in onAttach already have views. They are attached and shown, so earlier
        // doodles can be moved again.
        editorModel?.doodles?.forEach {
            it.imageView?.let { view ->
                this.view?.findViewById<CustomFingersLayout>(R.id.fingersLayout)!!.addView(view)
                view.show()
            }
        }

        // The sheet starts expanded and can't be dragged; only the marker toggles it. The callback
        // keeps the marker icon in step with the expanded and collapsed states, and other states
        // leave the icon unchanged.
        val sheet = BottomSheetBehavior.from(this.view?.findViewById<LinearLayout>(R.id.llDoodlesOptions)!!)

        sheet.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = false
            isFitToContents = true
            isHideable = false
            expandedOffset = getDimensionPixelSize(R.dimen.options_dialog_offset)
            peekHeight = getDimensionPixelSize(R.dimen.options_dialog_offset)
            isDraggable = false
            setBottomSheetCallback(object :
                SheetSlideCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    val stateResId = when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED -> R.drawable.ic_hide_sheet

                        BottomSheetBehavior.STATE_COLLAPSED -> R.drawable.ic_open_sheet

                        else -> null
                    }

                    stateResId?.let {
                        this@DoodlesEditorFragment.view?.findViewById<ImageView>(R.id.ivMarker)!!
                            .setImageResource(stateResId)
                    }
                }
            })
        }

        optionsBottomSheet = sheet

        // All these clicks land in onClick, which dispatches on the view id.
        setClickListener(
            this.view?.findViewById(R.id.bAddDoodle),
            this.view?.findViewById(R.id.bPreview),
            this.view?.findViewById(R.id.tvActionDone),
            this.view?.findViewById(R.id.vsPen),
            this.view?.findViewById(R.id.vsEraser),
            this.view?.findViewById(R.id.vsColor),
            this.view?.findViewById(R.id.ivMarker)
        )

        this.view?.findViewById<TriangleSeekBar>(R.id.tsbPen)!!.progressListener = this
        this.view?.findViewById<TriangleSeekBar>(R.id.tsbEraser)!!.progressListener = this

        // 100 ms after the view is created, the screen enters a new drawing with the pen, unless
        // five doodles already exist.
        view.postDelayed(
            {
                selectPenAfterDelay()
            }, 100
        )
    }

    override fun onProgressChanged(view: TriangleSeekBar, value: Float) {
        // Size changes only matter while a drawing is open; without a PaintView they are ignored.
        val paintView = paintView ?: return

        when (view.id) {
            R.id.tsbPen -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_PEN_SELECT_SIZE)
                paintView.setPenWidth(value)
            }
            R.id.tsbEraser -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_ERASER_SELECT_SIZE)
                paintView.setEraserWidth(value)
            }
        }
    }

    /**
     * The undo and redo buttons have the click listener only while the PaintView reports the
     * action as available. When disabled, they lose the listener and show the inactive icon.
     */
    override fun onRedoEnabled() {
        view?.findViewById<ImageView>(R.id.ivRedo)!!.apply {
            setOnClickListener(this@DoodlesEditorFragment)
            setImageResource(R.drawable.ic_redo_active_24dp)
        }
    }

    override fun onUndoEnabled() {
        view?.findViewById<ImageView>(R.id.ivUndo)!!.apply {
            setOnClickListener(this@DoodlesEditorFragment)
            setImageResource(R.drawable.ic_undo_active_24dp)
        }
    }

    override fun onUndoDisabled() {
        view?.findViewById<ImageView>(R.id.ivUndo)!!.apply {
            setOnClickListener(null)
            setImageResource(R.drawable.ic_undo_inactive_24dp)
        }
    }

    override fun onRedoDisabled() {
        view?.findViewById<ImageView>(R.id.ivRedo)!!.apply {
            setOnClickListener(null)
            setImageResource(R.drawable.ic_redo_inactive_24dp)
        }
    }

    /**
     * With the fragment as lifecycle owner, LiveData delivers updates only while the fragment is
     * at least started, and the observers are removed when it is destroyed.
     */
    override fun observeViewModel() {
        with(viewModel) {
            getThumbnailLiveData().observe(this@DoodlesEditorFragment, sectionObserver)
            getOriginalBitmapLiveData().observe(this@DoodlesEditorFragment, bitmapObserver)
            getPreviewBitmapLiveData().observe(this@DoodlesEditorFragment, previewObserver)
            previewVoomieLD.observe(this@DoodlesEditorFragment, modelObserver)
        }
    }

    /**
     * Only an open PaintView takes the colour. With none open, the choice is logged but not
     * applied.
     */
    override fun onColorSelected(@ColorInt color: Int) {
        AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_COLOR_SELECT)
        paintView?.setPenColor(color)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bPreview -> {
                // The ads timer stays off while the preview is processed; onEditorModelChanged
                // turns it on again.
                AppPrefs.isAdsTimerOn = false
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREVIEW)
                onPreviewClicked()
            }

            R.id.bAddDoodle -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_ADD)
                onAddDoodle()
            }

            R.id.tvActionDone -> {
                applyDoodles()
            }

            R.id.ivUndo -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_UNDO)
                paintView?.undo()
            }

            R.id.ivRedo -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_REDO)
                paintView?.redo()
            }

            R.id.ivMarker -> {
                // In other sheet states, such as dragging or settling, the marker click does
                // nothing.
                when (optionsBottomSheet.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_HIDE_OPTIONS)
                        optionsBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_SHOW_OPTIONS)
                        optionsBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            R.id.vsPen -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_PEN)
                setMode(EditMode.MODE_SELECT_PEN)
            }
            R.id.vsEraser -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_ERASER)
                setMode(EditMode.MODE_SELECT_ERASER)
            }
            R.id.vsColor -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.DOODLES_PREFERENCES_COLOR)
                setMode(EditMode.MODE_SELECT_COLOR)
            }
            else -> {

            }
        }
    }

    /**
     * The pen is set first so the tool panel shows the pen before the canvas opens. Afterwards the
     * mode is MODE_CREATE_NEW, so the next pen tap runs its panel changes again.
     */
    private fun enterCreateMode() {
        setMode(EditMode.MODE_SELECT_PEN)
        setMode(EditMode.MODE_CREATE_NEW)
    }

    /**
     * The drawable bounds, mapped through imageMatrix, give where the image is drawn inside the
     * view. With no drawable, the rect stays empty.
     */
    private fun getImageBounds(view: ImageView): RectF {
        val bounds = RectF()
        view.drawable?.bounds?.let {
            view.imageMatrix.mapRect(bounds, RectF(it))
        }

        return bounds
    }

    private fun requestThumbnails(videoPath: String, duration: Long) {
        // The count computed in prepareThumbnails tells the view model how many frames to produce,
        // and they return through sectionObserver.
        viewModel.loadThumbnail(videoPath, duration, thumbnailCount)
    }

    private fun setupColorList() {
        // The adapter is built only on the first call, and later drawings reuse it. Each colour
        // from material_colors gets the same secondary colour, and the adapter receives this
        // fragment as its listener through a WeakReference.
        val context = context ?: return
        if (colorAdapter == null) {
            view?.findViewById<RecyclerView>(R.id.rvColors)!!.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            val colorArray: IntArray = context.resources.getIntArray(R.array.material_colors)
            val colors: MutableList<ColorItem> = mutableListOf()

            colorArray.forEach { color ->
                colors.add(ColorItem(color, ContextCompat.getColor(context, R.color.tuftsblue_25)))
            }

            colorAdapter = ColorAdapter(context, colors, WeakReference(this), true)
            view?.findViewById<RecyclerView>(R.id.rvColors)!!.adapter = colorAdapter
        }
    }

    override fun isBackEnabled(): Boolean = true

    override val titleRes: Int = R.string.doodle

    override val hasToolbar: Boolean = true

}
