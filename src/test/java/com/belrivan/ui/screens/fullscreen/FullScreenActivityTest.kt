/*
 * Drives FullScreenActivity and its ExoPlayer under Robolectric. Playback of a bundled 4 s clip is
 * checked starting at 2 s, along with pausing from the icon, resuming from a container tap, and
 * finishing on back. Tutorial videos are checked for a stream URL chosen by the app language and
 * for a skip button. The ads-timer preference must be off while a tutorial is in the foreground
 * and on again once it stops. Leaving through the lifecycle instead of back must also return the
 * player to STATE_IDLE.
 */
package com.belrivan.ui.screens.fullscreen

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.belrivan.filter.LanguageType
import com.belrivan.filter.TutorialVideo
import com.belrivan.prefs.AppPrefs
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {
    /**
     * A plain activity used only to start the screen under test, so that its shadow captures the
     * outgoing intent.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Checks the condition up to 300 times, sleeping 50 ms of real time and advancing the looper
     * clock by 10 ms each round. That gives about 15 s of sleeping before it fails with "timed
     * out".
     */
    private fun idleUntil(cond: () -> Boolean) {
        repeat(300) {
            if (cond()) return
            Thread.sleep(50) // the seek bar ticker runs on real time, the player on the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        fail("timed out")
    }

    /**
     * The resource id the play/pause drawable was created from, which tells the play icon apart
     * from the pause icon.
     */
    private fun icon(a: Activity) = shadowOf(a.findViewById<ImageView>(R.id.ivPlayPause).drawable).createdFromResId

    /** clip.mp4: 4 s, 32x32, made with Debian's ffmpeg (lavfi testsrc, mpeg4). */
    @Test
    fun playsLocalClipFromStartTimeTogglesAndLeaves() {
        val clip = File(caller.cacheDir, "clip.mp4")
        // The clip is copied from the test resources into the cache dir because the activity takes
        // a file path.
        javaClass.getResourceAsStream("/clip.mp4")!!.use { i -> clip.outputStream().use { i.copyTo(it) } }
        // Start position 2000 ms; the assertion further down requires currentPosition to be at
        // least that.
        FullScreenActivity.startPathAt(caller, clip.path, 2000)
        val activity = Robolectric.buildActivity(FullScreenActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        idleUntil { player.isPlaying && seekBar.progress > 0 }
        // The seek bar maximum is the clip length in milliseconds: 4 s gives 4000.
        assertEquals(4000, seekBar.max)
        assertTrue(player.currentPosition >= 2000)

        // The button pauses playback and swaps in the play icon.
        activity.findViewById<ImageView>(R.id.ivPlayPause).performClick()
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_play_white_24dp, icon(activity))
        val pausedAt = player.currentPosition
        // A tap on the container resumes playback, and the progress must then move past the paused
        // position.
        activity.findViewById<View>(R.id.clContainer).performClick()
        assertEquals(R.drawable.ic_pause_white_24dp, icon(activity))
        idleUntil { player.isPlaying && seekBar.progress > pausedAt }

        // Back finishes the activity and leaves the player idle.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun tutorialStreamsTheLinkOfTheAppLanguageAndSkips() {
        // The expected files are URL-encoded paths, with %2F for the slash, matched against the
        // stream uri.
        for ((language, file) in listOf(LanguageType.HINDI to "Hindi%2Ftutorial_hi.mp4", LanguageType.ENGLISH to "English%2Ftutorial_en.mp4")) {
            AppPrefs.language = language
            FullScreenActivity.startVideo(caller, TutorialVideo.HOW_TO)
            val controller = Robolectric.buildActivity(FullScreenActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
            val activity = controller.get()
            val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
            assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().contains(file))
            // The ads timer is off while the tutorial is showing.
            assertFalse(AppPrefs.isAdsTimerOn)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btSkip).visibility)

            activity.findViewById<View>(R.id.btSkip).performClick()
            assertTrue(activity.isFinishing)
            assertEquals(Player.STATE_IDLE, player.playbackState)
            // Tearing the activity down turns the ads timer back on, which the next loop round
            // depends on.
            controller.pause().stop().destroy()
            assertTrue(AppPrefs.isAdsTimerOn)
        }
    }

    @Test
    fun leavingWithoutBackReleasesThePlayer() {
        val clip = File(caller.cacheDir, "clip.mp4")
        javaClass.getResourceAsStream("/clip.mp4")!!.use { i -> clip.outputStream().use { i.copyTo(it) } }
        FullScreenActivity.startPath(caller, clip.path)
        val controller = Robolectric.buildActivity(FullScreenActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.playerView).player!!
        idleUntil { player.isPlaying }
        // Leaving through pause, stop and destroy, without back, must still put the player into
        // STATE_IDLE.
        controller.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun aTutorialLeftAndReturnedToKeepsTheAdsTimerOff() {
        FullScreenActivity.startVideo(caller, TutorialVideo.EXPLAINED)
        val controller = Robolectric.buildActivity(FullScreenActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        // Stopping turns the timer on, and coming back to the foreground turns it off again.
        controller.pause().stop()
        assertTrue(AppPrefs.isAdsTimerOn)
        controller.start().resume()
        assertFalse(AppPrefs.isAdsTimerOn)
    }
}
