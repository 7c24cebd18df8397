/*
 * Shows a filter picker for one video. The clip plays through a GL-filtering player view, and a
 * horizontal list shows one thumbnail per filter type. Arguments read in onAttach supply the path,
 * the start time and the current filter type. onViewCreated asks the view model for a thumbnail;
 * when it arrives, filtered previews are requested, and handleFilterItem turns each one into a
 * list row. The player and its view exist only between onResume and onPause, and the chosen
 * GlFilter is applied again on every resume. Done hands the selected type back to the target
 * fragment through onActivityResult.
 */
package com.belrivan.ui.screens.translucant.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.button.MaterialButton
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.RequestCode
import com.belrivan.filter.FilterType
import com.belrivan.media.getDimensionPixelSize
import com.belrivan.media.getStringById
import com.belrivan.media.setClickListener
import com.belrivan.model.Flagged
import com.belrivan.editor.model.Filter
import com.belrivan.ui.screens.translucant.editor.SheetSlideCallback
import com.belrivan.ui.screens.translucant.toolbar.ToolbarInsetFragment
import com.voomie.videolivewallpaper.R
import com.daasuu.gpuv.egl.filter.GlFilter
import com.daasuu.gpuv.player.GPUPlayerView
import com.daasuu.gpuv.player.PlayerScaleType
import app.util.ExtraKeys

class FiltersFragment : ToolbarInsetFragment<FiltersViewModel>(), FilterCallback, View.OnClickListener {
    companion object {
        private val PATH_KEY = ExtraKeys.buildKey("VOOMIE_PATH", FiltersFragment::class.java)
        private val CURRENT_TIME_KEY =
            ExtraKeys.buildKey("VOOMIE_CURRENT_TIME", FiltersFragment::class.java)
        /**
         * Public because it serves twice: as the argument key for the incoming type and as the
         * extra key of the result Intent read by the target fragment.
         */
        val FILTER_TYPE_KEY =
            ExtraKeys.buildKey("VOOMIE_CURRENT_FILTER_TYPE", FiltersFragment::class.java)

        /**
         * The target fragment and request code set here are what setResultAndClose later uses to
         * deliver the chosen type.
         */
        fun newInstance(
            targetFragment: Fragment,
            path: String?,
            currentTime: Long,
            voomieCurrentFilterType: FilterType
        ) =
            FiltersFragment().apply {
                arguments = Bundle().apply {
                    putString(PATH_KEY, path)
                    putLong(CURRENT_TIME_KEY, currentTime)
                    putSerializable(FILTER_TYPE_KEY, voomieCurrentFilterType)
                }

                setTargetFragment(targetFragment, RequestCode.FILTERS_EDITOR_REQUEST_CODE.value)
            }

        /**
         * Runs when the thumbnail arrives. It is skipped if the fragment has no context, in which
         * case no filter rows are produced for that thumbnail.
         */
        private fun updatePreview(fragment: FiltersFragment, bitmap: Bitmap) {
            fragment.context?.let {
                fragment.viewModel.prepareFilters(
                    it,
                    bitmap
                )
            }
        }

        /**
         * Previews arrive one per filter type and each becomes a new row; a type that already has
         * a row (a later round for a rebuilt view) keeps it. Only the row matching
         * the current selection is flagged enabled, scrolled to, and has a GL filter source built
         * for it.
         */
        private fun handleFilterItem(fragment: FiltersFragment, filter: Filter) {
            val adapter = fragment.adapter
            // A row for this type already exists, so the duplicate is dropped without touching the
            // list.
            if (adapter.items.any { it.value.filterType == filter.filterType }) return
            if (filter.filterType == fragment.selectedFilterVoomieType) {
                adapter.add(Flagged(filter, true))
                // lastIndex is the position of the row just added, since add appends to the end.
                adapter.notifyItemInserted(adapter.items.lastIndex)
                fragment.view?.findViewById<RecyclerView>(R.id.rvSelectFilters)
                    ?.scrollToPosition(adapter.items.lastIndex)
                fragment.glFilter = FilterType.createFilterSource(
                    filter.filterType,
                    fragment.requireContext()
                )
            } else {
                adapter.add(Flagged(filter, false))
                adapter.notifyItemInserted(adapter.items.lastIndex)
            }
        }

    }

    /**
     * Lazy because requireContext throws before attach. Its first use is in onViewCreated.
     */
    private val adapter by lazy {
        FilterAdapter(requireContext(), this)
    }

    /**
     * Null when the argument is missing or is not a FilterType. In that case no row is flagged, no
     * filter is applied on resume, and Done returns a null extra.
     */
    private var selectedFilterVoomieType: FilterType? = null
    /**
     * Non-null only between onResume and onPause. Every use goes through a null-safe call.
     */
    private var player: SimpleExoPlayer? = null
    override val viewModelClass: Class<FiltersViewModel> = FiltersViewModel::class.java
    override val layoutId: Int = R.layout.fragment_filters
    override val titleRes: Int = R.string.filters

    private var voomiePath: String? = null
    /**
     * Position in milliseconds, taken from the arguments. It is used both for the thumbnail frame
     * and for the player's starting position.
     */
    private var currentTime = 0L
    private lateinit var optionsBottomSheet: BottomSheetBehavior<LinearLayout>
    private var glFilter: GlFilter? = null
    private var playerView: GPUPlayerView? = null

    /**
     * Kept as fields so each observe call registers the same instance for this fragment.
     */
    private val previewObserver =
        Observer<Bitmap> { previewBitmap -> updatePreview(this, previewBitmap) }

    private val filtersObserver =
        Observer<Filter> { filter -> handleFilterItem(this, filter) }

    override val toolbarId: Int = R.id.toolbar

    override fun setupToolbar() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvSelectFilters).initRecycler(adapter, LinearLayoutManager.HORIZONTAL)
        // With no path, no thumbnail is requested, so the filter list stays empty.
        voomiePath?.let { viewModel.loadPreview(it, currentTime) }

        optionsBottomSheet = BottomSheetBehavior.from(requireView().findViewById(R.id.llFiltersOptions))
        // The sheet starts expanded, cannot be hidden or dragged, and uses the same dimension for
        // peek height and expanded offset. As a result, only the ivMarker click changes its state.
        optionsBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        optionsBottomSheet.skipCollapsed = false
        optionsBottomSheet.isFitToContents = true
        optionsBottomSheet.isHideable = false
        optionsBottomSheet.expandedOffset = getDimensionPixelSize(R.dimen.options_dialog_offset)
        optionsBottomSheet.peekHeight = getDimensionPixelSize(R.dimen.options_dialog_offset)
        optionsBottomSheet.isDraggable = false
        optionsBottomSheet.setBottomSheetCallback(object : SheetSlideCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the two settled states change the marker icon. Dragging and settling states
                // map to null and leave the icon as it is.
                val id = when (newState) {
                    STATE_EXPANDED -> {
                        R.drawable.ic_hide_sheet;
                    }

                    STATE_COLLAPSED -> {
                        R.drawable.ic_open_sheet;
                    }
                    else -> {
                        null
                    }
                }

                id?.let {
                    requireView().findViewById<ImageView>(R.id.ivMarker).setImageResource(it)
                }
            }
        })

        // These three views are the ones handled in onClick.
        setClickListener(
            requireView().findViewById(R.id.bPreview),
            requireView().findViewById(R.id.tvActionDone),
            requireView().findViewById(R.id.ivMarker)
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvActionDone -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.FILTERS_APPLY)
                onDoneClicked()
            }
            R.id.bPreview -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.FILTERS_PREVIEW)
                togglePreview()
            }

            R.id.ivMarker -> {
                // Other sheet states leave the state unchanged
                optionsBottomSheet.state = when (optionsBottomSheet.state) {
                    STATE_COLLAPSED -> {
                        AnalyticsTracker.logEvent(AnalyticsEvent.FILTERS_SHOW_OPTIONS)
                        STATE_EXPANDED
                    }
                    STATE_EXPANDED -> {
                        AnalyticsTracker.logEvent(AnalyticsEvent.FILTERS_HIDE_OPTIONS)
                        STATE_COLLAPSED
                    }
                    else -> {
                        null
                    }
                } ?: return
            }
        }
    }

    /**
     * playWhenReady stands in for "playing". Stopping just pauses. Starting rewinds to position 0,
     * not to currentTime, and turns playback on after 100 ms. The button label always names the
     * action the next press will take.
     */
    private fun togglePreview() {
        val newTextRes: Int
        if (player?.playWhenReady == true) {
            player?.playWhenReady = false
            newTextRes = R.string.preview
        } else {
            player?.seekTo(0)
            view?.postDelayed({ resumePlayback(this) }, 100)
            newTextRes = R.string.stop
        }

        requireView().findViewById<MaterialButton>(R.id.bPreview).setText(newTextRes)
    }

    /**
     * Reads player when the delayed task runs, so if the player was released in the meantime
     * nothing happens.
     */
    private fun resumePlayback(fragment: FiltersFragment) {
        fragment.player?.playWhenReady = true
    }

    /**
     * Releases the player and its view before the superclass pause. onResume builds both again
     * from scratch.
     */
    override fun onPause() {
        releasePlayer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The player must exist before attachPlayerView, because the new GPUPlayerView is bound to
        // it.
        initPlayer()
        attachPlayerView()
        // The player view is new after every resume, so a fresh filter for the selected type is
        // created and set on it.
        selectedFilterVoomieType?.let {
            FilterType.createFilterSource(it, requireContext()).also { glFilter = it }
                .let { playerView?.setGlFilter(it) }
        }
    }

    private fun releasePlayer() {
        // The GL view is paused and detached from its container before the player it renders is
        // stopped and released.
        playerView?.onPause()
        view?.findViewById<LinearLayout>(R.id.llPlayerContainer)?.removeAllViews()
        playerView = null
        // Failures while stopping or releasing the player are ignored
        player?.let { runCatching { it.stop();it.release() } }
        player = null
    }

    private fun onDoneClicked() {
        setResultAndClose()
    }

    private fun setResultAndClose() {
        // Reports RESULT_OK with the selected type, which may be null, and then closes the screen.
        // If there is no target fragment, it only closes.
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent().apply {
                putExtra(FILTER_TYPE_KEY, selectedFilterVoomieType)
            }
        )
        closeScreen()
    }

    private fun attachPlayerView() {
        // Fills llPlayerContainer, scales the video to fit its height, and resumes the GL view
        // immediately, since it is created during the fragment's resume.
        playerView = GPUPlayerView(requireContext()).apply {
            setSimpleExoPlayer(player)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPlayerScaleType(PlayerScaleType.RESIZE_FIT_HEIGHT)
            requireView().findViewById<LinearLayout>(R.id.llPlayerContainer).addView(this)
            onResume()
        }
    }

    override fun isBackEnabled(): Boolean = true

    private fun initPlayer() {
        val videoTrackSelection = DefaultTrackSelector()
        // The bandwidth meter is passed into the data source factory. The user agent is built from
        // the app name.
        val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(
            requireContext(),
            Util.getUserAgent(requireContext(), requireContext().getStringById(R.string.app_name)),
            bandwidthMeter
        )
        // Without a path the player gets no source and shows nothing.
        val videoSource: MediaSource? = voomiePath?.let {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(it))
        }


        // The player is created paused at the caller's position. Without a source, prepare is
        // skipped and the player has nothing to show.
        player = SimpleExoPlayer.Builder(requireContext()).setTrackSelector(videoTrackSelection).build().apply {
            videoSource?.let { prepare(it) }
            playWhenReady = false
            seekTo(currentTime)
        }

        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // When playback reaches the end, the label goes back to "preview" and
                // playWhenReady is cleared. This lets the next toggle press restart playback from
                // position 0.
                player?.takeIf { playbackState == Player.STATE_ENDED }?.let { voomiePlayer ->
                    requireView().findViewById<MaterialButton>(R.id.bPreview).setText(R.string.preview)
                    voomiePlayer.playWhenReady = false
                }
            }
        })
    }

    /**
     * Both observers use the fragment itself as the lifecycle owner.
     */
    override fun observeViewModel() {
        with(viewModel) {
            previewBitmap.observe(this@FiltersFragment, previewObserver)
            filtersPreviewLD.observe(this@FiltersFragment, filtersObserver)
        }
    }

    /**
     * Keeps exactly one row enabled. The clicked item is switched on and every other enabled row
     * is switched off. The list is then redrawn, and the clicked type becomes the selection, with
     * its filter set on the player view if one is attached.
     */
    override fun onItemClick(item: Flagged<Filter>) {
        adapter.items.forEach { filter ->
            when {
                filter == item -> {
                    if (!filter.enabled) {
                        filter.enabled = true
                    }
                }
                // Rows that are already disabled fall through to the empty branch and stay as they
                // are.
                filter.enabled -> filter.enabled = false
                else -> {
                }
            }
        }

        adapter.notifyDataSetChanged()
        AnalyticsTracker.logEvent(AnalyticsEvent.FILTERS_SELECT)

        selectedFilterVoomieType = item.value.filterType
        glFilter = FilterType.createFilterSource(item.value.filterType, requireContext())
        playerView?.setGlFilter(glFilter)

    }

    /**
     * Local helper that gives the list a non-reversed linear layout in the requested orientation
     * and attaches the adapter.
     */
    private fun RecyclerView.initRecycler(adapter: RecyclerView.Adapter<*>, orientation: Int) {
        layoutManager = LinearLayoutManager(context, orientation, false)
        this.adapter = adapter
    }

    /**
     * Reads the arguments at attach time, so the path, time and type are set before onViewCreated
     * and onResume use them. If there are no arguments, the defaults stay.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            voomiePath = it.getString(PATH_KEY)
            currentTime = it.getLong(CURRENT_TIME_KEY)
            selectedFilterVoomieType = it.getSerializable(FILTER_TYPE_KEY) as? FilterType
        }
    }

}
