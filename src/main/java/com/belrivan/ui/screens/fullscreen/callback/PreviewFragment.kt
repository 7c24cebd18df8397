/*
 * Plays one video full screen with ExoPlayer and keeps a seek bar in step with playback. The video
 * is either a tutorial video passed as a TutorialVideo or a file path with an optional start time.
 * The player is built in onCreate, then bound to the PlayerView and prepared in onViewCreated.
 * Once it reports ready while playing, the view model's one-second ticker starts, and each tick
 * makes updateProgress copy the player position onto the seek bar. The start argument, pausing,
 * onPause and user seeks all write pendingSeekPosition, and the next tick consumes it to derive
 * seekOffset. Tutorial mode adds a skip button and analytics events, and turns the ads timer off
 * while the screen is visible.
 */
package com.belrivan.ui.screens.fullscreen.callback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import app.util.ExtraKeys
import app.viewmodel.ImplementationException
import app.ext.show
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BasePermissionFragment
import com.belrivan.filter.TutorialVideo
import com.belrivan.media.getStringById
import com.belrivan.media.logError
import com.belrivan.media.setClickListener
import com.belrivan.prefs.AppPrefs
import com.voomie.videolivewallpaper.R

class PreviewFragment : BasePermissionFragment<PreviewViewModel>(), View.OnClickListener {
    companion object {
        private val pathArg =
            ExtraKeys.buildKey("PATH", PreviewFragment::class.java)
        private val startTimeArg =
            ExtraKeys.buildKey("START_TIME", PreviewFragment::class.java)
        private val videoLinkArg =
            ExtraKeys.buildKey("VIDEO_LINK", PreviewFragment::class.java)

        /**
         * Without a start time no key is stored, so the getLong call in onAttach falls back to 0
         * and playback starts from the beginning.
         */
        fun newInstance(path: String, startTime: Long?): PreviewFragment {
            return PreviewFragment().apply {
                arguments = Bundle().apply {
                    startTime?.let { putLong(startTimeArg, startTime) }
                    putString(pathArg, path)
                }
            }
        }

        /**
         * Tutorial instances carry no path or start time; the video's localizedUri is played and
         * the skip button is shown.
         */
        fun newInstance(videoLink: TutorialVideo): PreviewFragment {
            return PreviewFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(videoLinkArg, videoLink)
                }
            }
        }
    }

    override val titleRes: Int = -1
    override val viewModelClass: Class<PreviewViewModel> = PreviewViewModel::class.java
    override val hasToolbar: Boolean = false
    override val layoutId: Int = R.layout.fragment_preview
    private var listener: FullScreenCallback? = null

    /**
     * True only while the user drags the seek bar; it enables seeking in onProgressChanged and
     * stops updateProgress from moving the thumb under the finger.
     */
    private var isSeeking = false
    /**
     * Position in ms waiting to be reconciled: the start argument, the spot saved on pause, or the
     * last dragged position. applySeekPosition resets it to 0 on the next tick, and 0 means
     * nothing is pending.
     */
    private var pendingSeekPosition = 0L
    /**
     * Added to every reported position before it reaches the seek bar; set by applySeekPosition.
     */
    private var seekOffset = 0L
    private var player: SimpleExoPlayer? = null
    private var videoLink: TutorialVideo? = null
    /**
     * Mirrors the last play/pause choice; STATE_READY sets up the seek bar and ticker only while
     * it is true.
     */
    private var playing = true

    override fun observeViewModel() {
        // The ticked value is ignored; each tick only triggers a fresh read of the player
        // position.
        viewModel.progress.observe(this) {
            updateProgress()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FullScreenCallback, otherwise attaching fails with
        // ImplementationException.
        listener = (context as? FullScreenCallback)
                ?: throw ImplementationException(FullScreenCallback::class.java)
        arguments?.let { pendingSeekPosition = it.getLong(startTimeArg) }
        //Optional
        videoLink = (arguments?.getSerializable(videoLinkArg) as? TutorialVideo)
    }

    override fun onBackPressed(): Boolean {
        // Releases before the base handling so playback stops as soon as the user leaves with
        // back.
        releasePlayer()
        return super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btSkip -> {
                AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_SKIP)
                releasePlayer()
                closeScreen()
            }
            // Tapping the video, its container or the icon all toggle playback.
            R.id.ivPlayPause, R.id.clContainer, R.id.playerView -> togglePlayPause()
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before any view exists so that onViewCreated can hand it to the PlayerView.
        player = SimpleExoPlayer.Builder(requireContext()).build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Switched back on in onStop, and off again in onResume.
        if (videoLink != null) AppPrefs.isAdsTimerOn = false // optional tutorial
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onPause() {
        // Remembers the position for the next offset calculation; runSafely covers a player that
        // was already released.
        runSafely { pendingSeekPosition = player?.currentPosition ?: 0 }
        // Pauses through togglePlayPause so the ticker also stops and the icon switches to play.
        if (player?.isPlaying == true) togglePlayPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (videoLink != null) AppPrefs.isAdsTimerOn = false // optional tutorial
        // Resumes automatically on return, matching the pause made in onPause.
        if (player?.isPlaying == false) togglePlayPause()
    }

    override fun onStop() {
        if (videoLink != null) AppPrefs.isAdsTimerOn = true // optional tutorial
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<PlayerView>(R.id.playerView).player = this.player
        initPlayer()
        //Optional
        videoLink?.let {
            // Only the HOW_TO tutorial logs a start event, but every tutorial gets the skip
            // button.
            if (it == TutorialVideo.HOW_TO) {
                AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_VIDEO_TUTORIAL_START)
            }
            val button = requireView().findViewById<View>(R.id.btSkip)
            button.show()
            setClickListener(button)
        }
        setClickListener(
            requireView().findViewById<View>(R.id.playerView),
            requireView().findViewById<View>(R.id.clContainer),
            requireView().findViewById<View>(R.id.ivPlayPause)
        )
    }

    /**
     * Only IllegalStateException is caught and logged; any other exception still propagates.
     */
    private fun runSafely(action: () -> Unit) {
        try {
            action()
        } catch (e: IllegalStateException) {
            e.logError("ERROR")
        }
    }

    private fun onDurationKnown(duration: Long) {
        // Runs on every STATE_READY while playing, so it can run several times; startTicker
        // disposes the previous subscription, so ticks never double up.
        viewModel.startTicker()
        setupSeekBar(duration.toInt())
    }

    private fun setupSeekBar(max: Int) {
        // Skipped when the view is gone. The seek bar range equals the duration in ms, so progress
        // maps directly to a seek position.
        val seekBar = view?.findViewById<SeekBar>(R.id.seekBar) ?: return
        seekBar.max = max
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Acts only during a drag; progress set by updateProgress also arrives here but is
                // ignored because isSeeking is false then.
                if (isSeeking) {
                    runSafely { player?.seekTo(progress.toLong()) }
                    pendingSeekPosition = progress.toLong()
                    AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_SEEK_TO_SOME_PLACE)
                    // Dragging to the very end counts as finishing. For example, progress 60000 on
                    // a 60000 ms video closes the screen.
                    if (player?.duration == pendingSeekPosition) {
                        AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_SEEK_TO_END_AND_STOP)
                        releasePlayer()
                        closeScreen()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
            }
        })
    }

    private fun initPlayer() {
        val factory =
            DefaultDataSourceFactory(
                requireContext(),
                Util.getUserAgent(
                    requireContext(),
                    context.getStringById(R.string.app_name)
                )
            )
        // A tutorial's localized URI wins; otherwise the path argument is parsed.
        val uri = videoLink?.localizedUri ?: Uri.parse(getPathArgument())
        val source = ProgressiveMediaSource.Factory(factory)
            .createMediaSource(uri)
        player?.prepare(source)

        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    // STATE_READY can be reported again, for example after buffering, hence the
                    // playing guard.
                    Player.STATE_READY -> if (playing) {
                        player?.duration?.let { onDurationKnown(it) }
                    }
                    Player.STATE_ENDED -> {
                        // Only the HOW_TO tutorial closes itself at the end; other videos leave
                        // the screen open.
                        if (videoLink == TutorialVideo.HOW_TO) {
                            AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_END_AND_STOP)
                            releasePlayer()
                            closeScreen()
                        }
                    }
                    //STATE_BUFFERING
                    //STATE_IDLE
                    else -> Unit
                }
            }
        })

        player?.playWhenReady = true
        // Starts at the requested time, or at 0 when none was given.
        player?.seekTo(pendingSeekPosition)
    }

    private fun releasePlayer() {
        runSafely {
            player?.stop()
            player?.release()
        }
    }

    private fun togglePlayPause() {
        runSafely {
            if (player?.isPlaying == true) {
                AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_PAUSE)
                viewModel.stopTicker()
                // Saved so the next tick recomputes seekOffset from this point.
                player?.let { pendingSeekPosition = it.currentPosition }
                view!!.findViewById<ImageView>(R.id.ivPlayPause)
                        .setImageResource(R.drawable.ic_play_white_24dp)
                player?.playWhenReady = false
                playing = false
            } else {
                AnalyticsTracker.logEvent(AnalyticsEvent.VIDEO_TUTORIAL_RESUME)
                player?.playWhenReady = true
                playing = true
                view!!.findViewById<ImageView>(R.id.ivPlayPause)
                        .setImageResource(R.drawable.ic_pause_white_24dp)
            }
        }
    }

    private fun applySeekPosition(position: Long) {
        // Runs once per pending position. With pending 12000 and a reported 11800, the offset is
        // 200, so later ticks show position + 200. A reported position under 500 ms keeps no
        // offset.
        if (pendingSeekPosition != 0L) {
            // Offset between the requested start position and the reported playback position
            seekOffset = pendingSeekPosition - position
            if (position < 500) seekOffset = 0
            pendingSeekPosition = 0L
        }
    }

    private fun updateProgress() {
        runSafely {
            var currentPosition: Long? = player?.currentPosition
            if (isSeeking) currentPosition = null//dont loop seekbar while seeking
            currentPosition?.let {
                applySeekPosition(it)
                (it + seekOffset).let { pos ->
                    view?.findViewById<SeekBar>(R.id.seekBar)?.progress = pos.toInt()
                }
            }
        }
    }

    private fun getPathArgument() = arguments?.getString(pathArg)
}
