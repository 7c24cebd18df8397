/*
 * Edits a working copy of the editor model. Each TextModel owns a Style overlay in the text
 * container, and one of them is selected at a time. The font spinner, colour row, word field and
 * timeline apply to that selection. Touches on an overlay come back through onChange and select
 * it. The timeline range moves the selected word's times and also reloads the start and end
 * frames. Preview and Done both render every word to a PNG first. Preview hands a copy to the view
 * model and gets a path back through editorModel, while Done sends the model to the target
 * fragment and closes.
 */
package com.belrivan.ui.screens.translucant.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.ext.setClickListeners
import app.shape.ShapeEvent
import app.shape.ShapeListener
import app.shape.Style
import app.shape.TouchAction
import app.util.ExtraKeys
import app.viewmodel.ImplementationException
import com.belrivan.editor.model.TextModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.media.FontCache
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.belrivan.ui.view.VideoSequenceView
import com.belrivan.viewmodel.RequestCode
import com.voomie.videolivewallpaper.R
import java.io.File

/**
 * The text editor: words over the clip's frame, each in a font of FontAssets and a colour, with its
 * own time range. Preview lays them over the clip with FFmpeg; Done renders each word to a
 * full-frame PNG and returns the model (TEXT_EDITOR_REQUEST_CODE).
 */
class TranslucentPreviewFragment : ToolbarInsetFragment<EditorViewModel>(), View.OnClickListener,
    ShapeListener {
    override val layoutId: Int = R.layout.fragment_text_editor
    override val viewModelClass: Class<EditorViewModel> = EditorViewModel::class.java
    override val hasToolbar = true
    override val titleRes = R.string.text

    /**
     * The working copy made in onAttach; the target sees it only on Done.
     */
    private var editorModel: VoomieEditorModel? = null
    private var pathListener: PathListener? = null
    private var selected: TextModel? = null
    /**
     * Gates the word field: only MODE_EDIT_WORD lets typing change the selected word.
     */
    private var mode = EditMode.NONE
    private var fontPath = FontAssets.fontPaths().first()
    /**
     * -1 is opaque white as an ARGB colour int, used for new words until a swatch is picked.
     */
    private var color = -1
    private val thumbViews = arrayListOf<ImageView>()

    companion object {
        private const val THUMB_COUNT = 8

        val modelExtraKey = ExtraKeys.buildKey(
            "VOOMIE_TEXT_EDITOR_MODEL_EXTRA",
            TranslucentPreviewFragment::class.java
        )

        fun newInstance(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel) =
            TranslucentPreviewFragment().apply {
                arguments = Bundle().apply { putParcelable(modelExtraKey, voomieEditorModel) }
                // Done reports back through the target fragment's onActivityResult with this
                // request code.
                setTargetFragment(targetFragment, RequestCode.TEXT_EDITOR_REQUEST_CODE.value)
            }
    }

    /**
     * Looked up on each use; requireView throws outside the view's lifetime.
     */
    private val container get() = requireView().findViewById<FrameLayout>(R.id.textContainer)
    private val sequenceView get() = requireView().findViewById<VideoSequenceView>(R.id.videoSequenceView)
    private val wordView get() = requireView().findViewById<EditText>(R.id.etWord)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement PathListener; otherwise attaching fails with
        // ImplementationException.
        pathListener = context as? PathListener ?: throw ImplementationException(PathListener::class.java)
        // Texts are copied with new overlay views (a view has one parent), so edits stay here
        // until Done.
        editorModel = arguments?.getParcelable<VoomieEditorModel>(modelExtraKey)?.let { model ->
            model.copy(texts = model.texts.mapTo(mutableListOf()) { text ->
                text.copy().also { it.style = text.style?.copy() }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val makeModel = editorModel?.voomieMakeModel
        // Thumbnails and range frames need the clip; without it the timeline is left unset.
        if (makeModel != null) {
            sequenceView.setVideoDurationMs(makeModel.voomieDuration)
            sequenceView.setIsChangedCallback { onRangeChanged() }
            val strip = view.findViewById<LinearLayout>(R.id.llThumbnails)
            repeat(THUMB_COUNT) {
                val image = ImageView(context)
                // Zero width with weight 1 shares the strip equally among the THUMB_COUNT images.
                image.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                strip.addView(image)
                thumbViews.add(image)
            }
            // Results come back through indexedBitmap, each with the index of its image.
            viewModel.loadThumbnailSeries(makeModel.voomiePath, makeModel.voomieDuration, THUMB_COUNT)
            // Duration is in milliseconds and ranges are in seconds: 12000 ms gives 0 to 12 s.
            loadRangeFrames(0F, makeModel.voomieDuration / 1000F)
        }
        // The model's overlays go into the new container. onDestroyView takes them out again, so
        // they can be re-added when the view is recreated.
        editorModel?.texts.orEmpty().forEach { text ->
            text.style?.also {
                it.shapeListener = this
                container.addView(it)
            }
        }
        setupFonts(view.findViewById(R.id.spFonts))
        setupColors(view.findViewById(R.id.llColors))
        wordView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing edits the selected word live only after a tap on it has set
                // MODE_EDIT_WORD; in other modes the text waits for Add.
                if (mode == EditMode.MODE_EDIT_WORD) selected?.style?.setText(s.toString())
            }
        })
        setClickListeners(
            view.findViewById(R.id.bAddWord), view.findViewById(R.id.bDeleteWord),
            view.findViewById(R.id.bPreview), view.findViewById(R.id.tvActionDone)
        )
    }

    override fun observeViewModel() {
        // An index outside the created images is ignored.
        viewModel.indexedBitmap.observe(viewLifecycleOwner) { (index, bitmap) ->
            thumbViews.getOrNull(index)?.setImageBitmap(bitmap)
        }
        // The start frame also fills the large preview.
        viewModel.startBitmap.observe(viewLifecycleOwner) { bitmap: Bitmap ->
            requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(bitmap)
            requireView().findViewById<ImageView>(R.id.ivStartFrame).setImageBitmap(bitmap)
        }
        viewModel.endBitmap.observe(viewLifecycleOwner) { bitmap: Bitmap ->
            requireView().findViewById<ImageView>(R.id.ivEndFrame).setImageBitmap(bitmap)
        }
        // The answer to beginEditTimer: the edited clip's path goes to the host.
        viewModel.editorModel.observe(viewLifecycleOwner) { model ->
            pathListener?.onPathChosen(model.editedVoomiePath)
        }
    }

    private fun setupFonts(spinner: Spinner) {
        val paths = FontAssets.fontPaths()
        // Names come from file names, so a path ending in My_Font.ttf shows as My Font.
        spinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            paths.map { it.substringAfterLast('/').removeSuffix(".ttf").replace('_', ' ') }
        )
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The choice is kept for new words. When a word is selected, it is also stored in
                // that word's model and applied to its overlay.
                fontPath = paths[position]
                selected?.also {
                    mode = EditMode.MODE_ON_EDIT_STYLE
                    it.fontAssetsPath = fontPath
                    it.style?.setTypeface(typeface(fontPath))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupColors(row: LinearLayout) {
        // The typed array is read once and recycled after the swatches are built; -1 is the
        // fallback for an entry without a colour.
        val colors = resources.obtainTypedArray(R.array.text_colors)
        for (index in 0 until colors.length()) {
            val swatch = colors.getColor(index, -1)
            row.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                setBackgroundColor(swatch)
                setOnClickListener { selectColor(swatch) }
            })
        }
        colors.recycle()
    }

    private fun selectColor(swatch: Int) {
        color = swatch
        selected?.also {
            mode = EditMode.MODE_ON_EDIT_STYLE
            it.style?.setTextColor(swatch)
        }
    }

    /**
     * Each call builds a new Typeface from the file path that FontCache gives for the asset path.
     */
    private fun typeface(path: String) =
        Typeface.createFromFile(FontCache.getCachedFontPath(requireContext(), path))

    private fun loadRangeFrames(from: Float, to: Float) {
        editorModel?.voomieMakeModel?.also {
            // Seconds to milliseconds: 2.5 s asks for the frame at 2500 ms.
            viewModel.loadStartThumbnail(it.voomiePath, (from * 1000).toLong())
            viewModel.loadEndThumbnail(it.voomiePath, (to * 1000).toLong())
        }
    }

    private fun onRangeChanged() {
        // The frame previews follow the range even when no word is selected.
        val (from, to) = sequenceView.getSelectedSection()
        selected?.also {
            mode = EditMode.MODE_CHANGE_TIME
            it.startTime = from
            it.endTime = to
        }
        loadRangeFrames(from, to)
    }

    private fun select(text: TextModel?) {
        selected = text
        // An identity check marks one overlay selected, and Style draws its frame only then; null
        // clears them all.
        editorModel?.texts?.forEach { it.style?.isSelected = it === text }
        text?.also {
            // The timeline and the frame previews switch to the word's own range.
            sequenceView.setSectionRange(it.startTime, it.endTime)
            loadRangeFrames(it.startTime, it.endTime)
        }
    }

    /** A new word in the chosen font and colour over the range chosen on the timeline. */
    private fun addWord() {
        val word = wordView.text.toString().trim()
        // Blank input adds nothing, and surrounding spaces are trimmed.
        if (word.isEmpty()) return
        mode = EditMode.MODE_CREATE_WORD
        val (from, to) = sequenceView.getSelectedSection()
        // The new word takes the range, font and colour chosen now, and then becomes the
        // selection.
        val text = TextModel(startTime = from, endTime = to, fontAssetsPath = fontPath)
        text.style = Style(requireContext()).also {
            it.setText(word)
            it.setTypeface(typeface(fontPath))
            it.setTextColor(color)
            it.shapeListener = this
            container.addView(it)
        }
        editorModel?.texts?.add(text)
        select(text)
    }

    private fun deleteWord() {
        // With nothing selected, only the mode and the selection are cleared.
        selected?.also { text ->
            editorModel?.texts?.remove(text)
            container.removeView(text.style)
        }
        mode = EditMode.NONE
        select(null)
    }

    /** Each word on a transparent PNG the size of the video frame, read by buildTextCommand. */
    private fun renderTexts(model: VoomieEditorModel) {
        // Without the clip's model nothing is rendered, and the paths stay as they were.
        val makeModel = model.voomieMakeModel ?: return
        // The time and index make each file name distinct within a call. The path is stored on the
        // model for the later overlay step.
        model.texts.forEachIndexed { index, text ->
            val file = File(requireContext().cacheDir, "text${System.currentTimeMillis()}_$index.png")
            text.style?.render(file, makeModel.voomieWidth, makeModel.voomieHeight)
            text.textBitmapFilePath = file.path
        }
    }

    override fun onChange(event: ShapeEvent) {
        // Events from overlays that are not in the model are ignored.
        val text = editorModel?.texts?.firstOrNull { it.style === event.style } ?: return
        select(text)
        if (event.action == TouchAction.EDIT_TEXT) {
            // The mode is set before the field is filled, so the watcher's write-back goes to this
            // same word.
            mode = EditMode.MODE_EDIT_WORD
            wordView.setText(text.style?.settings?.text)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.bAddWord -> addWord()
            R.id.bDeleteWord -> deleteWord()
            R.id.bPreview -> editorModel?.also {
                renderTexts(it)
                // Texts are rendered first, so the copy carries their PNG paths; the result
                // returns through editorModel.
                viewModel.beginEditTimer(it.copy())
            }
            R.id.tvActionDone -> {
                editorModel?.also { renderTexts(it) }
                // Without a target fragment nothing is sent, but the screen still closes.
                targetFragment?.onActivityResult(
                    targetRequestCode, Activity.RESULT_OK,
                    Intent().putExtra(modelExtraKey, editorModel)
                )
                closeScreen()
            }
        }
    }

    override fun onDestroyView() {
        editorModel?.texts?.forEach {
            // Listeners are dropped and overlays removed, so none reports to a destroyed view and
            // each can join the next container.
            it.style?.shapeListener = null
            container.removeView(it.style)
        }
        // New images are created with each view, so the old ones are dropped.
        thumbViews.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Cleared so the host is no longer held after detach.
        pathListener = null
        super.onDetach()
    }
}
