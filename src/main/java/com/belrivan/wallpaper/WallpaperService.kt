/*
 * Live wallpaper that plays a random video from AppPrefs.storedSet on the wallpaper surface with
 * MediaPlayer. Once a valid surface exists, a player is built and prepared asynchronously, and
 * onPrepared starts it and applies the WallpaperMode rules. Hiding the wallpaper, finishing a
 * video in ALL mode or a mode change releases the player and prepares another with a fresh pick; a
 * destroyed surface only releases. A double tap toggles mute, and mute and wake events go to
 * AnalyticsTracker.
 */
package com.belrivan.wallpaper

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.net.Uri
import android.service.wallpaper.WallpaperService as Service
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceHolder.Callback
import androidx.core.content.FileProvider
import com.belrivan.VApp
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.prefs.AppPrefs
import com.belrivan.media.clearWallpaperAsync
import com.belrivan.media.isLiveWallpaperActiveFromContext
import com.belrivan.media.logError
import com.belrivan.ui.screens.main.home.WallpaperMode
import com.belrivan.util.CrashReporter
import com.voomie.videolivewallpaper.R
import java.io.File

class WallpaperService : Service() {
    /**
     * Gets VideoEngine instance
     */
    override fun onCreateEngine(): Engine = VideoEngine()
    /**
     * Engine which plays a video from the stored set on the wallpaper surface
     * Player is reloaded after playback is completed
     * A double tap on the wallpaper toggles the sound
     */
    inner class VideoEngine : Engine(), OnCompletionListener {
        // Touch events are off for an engine by default; the double tap needs them.
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setTouchEventsEnabled(true)
        }

        // Set by every preparePlayer call with a non-empty set, even when the surface is invalid;
        // runIfEnabled compares it to the set.
        private var videoPath: String? = null
        private var mediaPlayer: MediaPlayer? = null
        // The newest player, set from its creation, so releasePlayer also reaches one still preparing.
        private var preparingPlayer: MediaPlayer? = null
        private var surface: Surface? = null

        private var isMuted = true
        // Mode the player was set up with; runIfModeChanged compares it to AppPrefs.voomieOption.
        private var playMode: WallpaperMode? = null

        // Takes surface and mode before preparing, as preparePlayer and onPrepared read both;
        // exceptions are reported, not thrown.
        private fun setupSurface(holder: SurfaceHolder?) = try {
            surface = holder?.surface
            playMode = AppPrefs.voomieOption
            preparePlayer()
        } catch (e: Exception) {
            CrashReporter.report(Throwable(getString(R.string.crashlytics_exception, e.message ?: e.toString())), this@WallpaperService)
        }

        // Releases the current players before building one with a fresh random video.
        private fun reloadPlayer() {
            releasePlayer()
            preparePlayer()
        }

        private fun onPrepared(mp: MediaPlayer) {
            mp.start()
            mediaPlayer = mp

            // ALL keeps the user's mute state, logging a mute or unmute event per video, and
            // reloads on completion; other modes force mute, and LOOP repeats via isLooping.
            if (playMode == WallpaperMode.ALL) {
                applyMuteState()
                mp.setOnCompletionListener(this)
            } else {
                muteVolume()
                isMuted = true
                mp.setOnCompletionListener(null)
            }
        }

        private fun releasePlayer() {
            runSafely {
                mediaPlayer?.let {
                    it.setOnCompletionListener(null)
                    it.release()
                }
                preparingPlayer?.release()
            }
        }

        private fun preparePlayer() {
            // With a null or empty set no player is made; runUnlessEmpty clears the wallpaper for
            // the empty case when shown.
            if (!AppPrefs.storedSet.isNullOrEmpty()) {
                videoPath = AppPrefs.storedSet?.random()

                // No player is made without a valid surface; a later surface setup or reload tries
                // again.
                if (surface?.isValid != true) {
                    return
                } else {
                    try {
                        // Stored before any setup call can throw, so the catch below can release
                        // it.
                        MediaPlayer().also { preparingPlayer = it }.apply {
                            // A path becomes a content URI through providerAuthority; if that
                            // throws, the error is logged and the raw path is parsed with
                            // Uri.parse instead.
                            setDataSource(
                                baseContext,
                                videoPath?.let {
                                    try {
                                        FileProvider.getUriForFile(
                                            baseContext,
                                            providerAuthority, File(it)
                                        )
                                    } catch (e: Exception) {
                                        e.logError()
                                        null
                                    }
                                } ?: Uri.parse(videoPath)
                            )
                            isLooping = playMode == WallpaperMode.LOOP
                            setSurface(surface)
                            setOnPreparedListener { mp ->
                                onPrepared(mp)
                            }
                            prepareAsync()
                        }
                    } catch (e: Exception) {
                        preparingPlayer?.release()
                        CrashReporter.report(Throwable("MediaPlayer creating error. Surface valid = ${surface?.isValid}"), this@WallpaperService)
                    }
                }
            }
        }

        // The detector sees each event first for the double tap, then the default handling runs.
        override fun onTouchEvent(event: MotionEvent) {
            detector.onTouchEvent(event)
            super.onTouchEvent(event)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Shown: an empty set clears the wallpaper, a video dropped from the set causes a
            // reload, otherwise playback resumes; a null set resumes playback.
            if (visible) {
                runUnlessEmpty {
                    runIfEnabled {
                        startPlayback()
                    }
                }
                runIfModeChanged {
                    reloadPlayer()
                }
            } else {
                // Hidden: the next video is prepared with mute reset, so it plays silently until a
                // double tap.
                isMuted = true
                reloadPlayer()
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            if (holder != null) {
                // While the holder is still creating, setup waits for surfaceCreated via a
                // one-shot callback that removes itself on creation or destruction.
                if (holder.isCreating) {
                    holder.addCallback(object : Callback {
                        override fun surfaceChanged(aHolder: SurfaceHolder, format: Int, width: Int, height: Int) {

                        }

                        override fun surfaceCreated(aHolder: SurfaceHolder) {
                            holder.removeCallback(this)
                            setupSurface(aHolder)
                        }

                        override fun surfaceDestroyed(aHolder: SurfaceHolder) {
                            holder.removeCallback(this)
                        }

                    })
                } else {
                    setupSurface(holder)
                }
            }
        }

        private fun runIfModeChanged(action: () -> Unit) {
            try {
                // Acts only once a player exists; the new mode is saved first so it is not seen as
                // changed again.
                if (mediaPlayer != null && playMode != AppPrefs.voomieOption) {
                    playMode = AppPrefs.voomieOption
                    action()
                }
            } catch (e: Exception) {
                CrashReporter.report(
                    Throwable(getString(R.string.crashlytics_exception, e.message ?: e.toString())),
                    this@WallpaperService
                )
            }
        }

        /**
         * Executes action unless the stored set no longer contains
         * the current video; in that case the player is reloaded
         */
        private fun runIfEnabled(action: () -> Unit) {
            // A null set is not treated as missing the video, so the action runs.
            if (AppPrefs.storedSet?.contains(videoPath) == false) {
                reloadPlayer()
            } else {
                action()
            }
        }

        private fun runUnlessEmpty(fallback: () -> Unit) {
            if (AppPrefs.storedSet?.isEmpty() == true) {
                clearWallpaperAsync(applicationContext)
            } else {
                fallback()
            }
        }

        /**
         * Executes given action, an IllegalStateException is logged instead of thrown
         */
        private fun runSafely(action: () -> Unit) {
            try {
                action.invoke()
            } catch (e: IllegalStateException) {
                e.logError()
            }
        }

        // Each double tap flips isMuted and applies it at once, logging an analytics event.
        private val detector = GestureDetector(this@WallpaperService, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                isMuted = !isMuted
                applyMuteState()
                return true
            }

        })

        // Only releases; a new player comes when a surface is set up again or the engine reloads.
        override fun onSurfaceDestroyed(holder: SurfaceHolder) = releasePlayer()

        // Registered only in ALL mode, so each finished video leads to a new random pick.
        override fun onCompletion(mp: MediaPlayer?) = reloadPlayer()

        private fun applyMuteState() {
            if (isMuted) {
                muteVolume()
                AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIES_MUTE_PLAYING)
            } else {
                restoreVolume()
                AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIES_UNMUTE_PLAYING)
            }
        }

        /**
         * Restores volume on player
         */
        private fun restoreVolume() = runSafely {
            mediaPlayer?.setVolume(1.0f, 1.0f)
        }

        /**
         * Mutes player audio
         */
        private fun muteVolume() = runSafely {
            mediaPlayer?.setVolume(0f, 0f)
        }

        /**
         * Starts player playback
         */
        private fun startPlayback() {
            try {
                // With no prepared player only the analytics check runs.
                mediaPlayer?.start()

                if (isLiveWallpaperActiveFromContext(this@WallpaperService)) {
                    AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIES_WAKE_PHONE)
                }
            } catch (e: Exception) {
                CrashReporter.report(Throwable(getString(R.string.crashlytics_exception, e.message ?: e.toString())), this@WallpaperService)
            }
        }
    }

    companion object {
        var cachedDrawable: Drawable? = null
        /**
         * Used with FileProvider.getUriForFile, which needs the authority of a FileProvider
         * declared for the app.
         */
        private val providerAuthority = VApp.instance.packageName + ".provider"
    }
}
