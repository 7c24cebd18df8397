// Stand-in for the Giphy SDK's picker dialog: lists the GIFs of the local catalogue folder (see
// GPHSettings.catalogueFolder) for the chosen tab, filters them by the search term (file name
// contains it) and hands the picked one back as Media through GifSelectionListener.
package com.giphy.sdk.ui.views

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.DialogFragment
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy

class GiphyDialogFragment : DialogFragment() {

    interface GifSelectionListener {
        fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType)
        fun onDismissed(selectedContentType: GPHContentType)
        fun didSearchTerm(term: String)
    }

    var gifSelectionListener: GifSelectionListener? = null
    private var settings = GPHSettings()
    private var contentType = GPHContentType.gif
    private var term = ""
    private var picked = false
    private lateinit var grid: GridLayout

    /** The catalogue's GIFs for the current tab whose names contain the search term. */
    fun catalogue(): List<Media> {
        // Items come from the app's assets, not from Giphy's servers as in the Giphy SDK, and a
        // search only keeps items whose names contain the term.
        val items = if (contentType == GPHContentType.recents) Giphy.recents.toList() else {
            val folder = listOf(settings.catalogueFolder, contentType.folder).filter { it.isNotEmpty() }.joinToString("/")
            requireContext().assets.list(folder).orEmpty().filter { it.endsWith(".gif") && !it.contains('/') }.sorted().map {
                Media(it.removeSuffix(".gif"), Images(Image("file:///android_asset/$folder/$it")))
            }
        }
        return items.filter { it.id.contains(term.trim(), ignoreCase = true) }
    }

    fun select(media: Media) {
        picked = true
        Giphy.recents.remove(media)
        Giphy.recents.add(0, media)
        gifSelectionListener?.onGifSelected(media, term.takeIf { it.isNotEmpty() }, contentType)
        dismiss()
    }

    private fun showCatalogue() {
        grid.removeAllViews()
        catalogue().forEach { media ->
            grid.addView(GifView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(GIF_SIZE, GIF_SIZE)
                contentDescription = media.id
                setMedia(media)
                setOnClickListener { select(media) }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val tabs = LinearLayout(context)
        settings.mediaTypes.forEach { type ->
            tabs.addView(Button(context).apply {
                text = type.name
                setOnClickListener { contentType = type; showCatalogue() }
            })
        }
        val search = EditText(context).apply {
            hint = "Search"
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    term = s?.toString().orEmpty()
                    gifSelectionListener?.didSearchTerm(term)
                    showCatalogue()
                }
            })
        }
        grid = GridLayout(context).apply { columnCount = 3 }
        showCatalogue()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(tabs)
            addView(ScrollView(context).apply { addView(grid) })
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!picked) gifSelectionListener?.onDismissed(contentType)
    }

    companion object {
        private const val GIF_SIZE = 200

        fun newInstance(settings: GPHSettings): GiphyDialogFragment = GiphyDialogFragment().apply {
            this.settings = settings
            contentType = settings.mediaTypes.firstOrNull() ?: GPHContentType.gif
        }
    }
}
