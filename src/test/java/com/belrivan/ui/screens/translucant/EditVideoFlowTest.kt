/*
 * Runs the trim step of TranslucentActivity end to end against the real ffmpeg executable, which
 * ProcessBuilder must find on the path. Each test writes a generated clip, starts the editor
 * through TranslucentActivity.start and moves the VideoSequenceView handles with synthetic drags.
 * The test then presses preview or next and inspects the file the editor hands on: its duration,
 * its audio stream and the brightness of its first and last frames. Edge widths and seconds per
 * pixel in the comments set the drag coordinates, so changing the view's width or handle size
 * breaks them.
 */
package com.belrivan.ui.screens.translucant

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cleveroad.croplayout.model.CropBounds
import com.belrivan.media.FfprobeRetrieverShadow
import com.belrivan.media.getDurationAndHasAudio
import com.belrivan.media.getVideoDuration
import com.belrivan.model.VoomieMakeModel
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.translucant.filter2.GeneralEditorFragment
import com.belrivan.ui.screens.translucant.process.EditVideoFragment
import com.belrivan.ui.view.VideoSequenceView
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class])
class EditVideoFlowTest {
    /**
     * Each test gets a fresh folder, and the clip is always clip.mp4 in it;
     * failedTrimShowsTheError deletes that file by name.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Logs errors only and overwrites outputs; stdout is read fully before waitFor so a full pipe
     * cannot stall the process, and a non-zero exit code fails the test.
     */
    private fun ffmpeg(vararg args: String): ByteArray =
        ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).start().run { inputStream.readBytes().also { assertEquals(0, waitFor()) } }

    /** Mean brightness of the clip's first frame, or of its last one. */
    private fun luma(path: String, last: Boolean) = ffmpeg(*(if (last) arrayOf("-sseof", "-0.2") else arrayOf()),
        "-i", path, "-vf", "scale=1:1", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")[0].toInt() and 0xff

    /** Opens the editor on a 160x120 clip with a tone that brightens from black to white over [seconds]. */
    private fun open(seconds: Int): Pair<TranslucentActivity, VideoSequenceView> {
        val path = File(tmp.root, "clip.mp4").path
        // The white source fades in over all seconds × 24 frames, so brightness climbs steadily
        // from black; for open(40) the fade spans 960 frames. The sine input supplies the audio
        // track that the mute button later has to remove.
        ffmpeg("-f", "lavfi", "-i", "color=c=white:s=160x120:r=24:d=$seconds,fade=in:0:${seconds * 24}",
            "-f", "lavfi", "-i", "sine=d=$seconds", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", path)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // start only records an intent on the host's shadow; the real TranslucentActivity is then
        // built from that intent.
        TranslucentActivity.start(host, path, path.getVideoDuration(), true)
        val activity = Robolectric.buildActivity(TranslucentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val sequence = activity.findViewById<VideoSequenceView>(R.id.sequense)
        // The thumbnail strip fills asynchronously, so the drags wait until it has at least one
        // child.
        waitFor("the frame strip") { activity.findViewById<ViewGroup>(R.id.llThumbnailsStrip).childCount > 0 }
        // Draws the sequence view once onto an offscreen bitmap, so its onDraw has run before any
        // drag.
        sequence.draw(Canvas(Bitmap.createBitmap(sequence.width, sequence.height, Bitmap.Config.ARGB_8888)))
        // Lets work posted within the next second run before the test starts touching the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity to sequence
    }

    private fun drag(view: View, fromX: Float, toX: Float) {
        // All three events share one timestamp, so the view receives the drag as a single instant.
        val t = SystemClock.uptimeMillis()
        // The y of 50 stays fixed; only x decides which edge is grabbed and where it lands.
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)
            .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0)) }
    }

    /**
     * Rounds both ends of the selected section to whole seconds, so the drags need not land
     * exactly.
     */
    private fun VideoSequenceView.section() = getSelectedSection().let { Math.round(it.first) to Math.round(it.second) }

    @Test
    fun nextHandsTheTrimmedClipToTheHub() {
        val (activity, sequence) = open(40)
        // 320 px wide with 6 px handles: 7.7 px a second, the start edge at 3 + 7.7 t, the end edge at 9 + 7.7 t
        drag(sequence, 278.5f, 150f)
        drag(sequence, 41.5f, 18.4f)
        drag(sequence, 150f, 70.6f)
        assertEquals(2 to 8, sequence.section())
        // The fast speed widens the section from 6 to 12 s of source while the start stays at 2.
        // At double speed those 12 s play back in 6 s, the 6000 ms checked below.
        activity.findViewById<View>(R.id.tvSpeedFast).performClick()
        assertEquals(2 to 14, sequence.section())
        activity.findViewById<View>(R.id.ivMute).performClick()
        // Next runs the trim in the background and then swaps GeneralEditorFragment into
        // flContainer.
        activity.findViewById<View>(R.id.tvNextScreen).performClick()
        waitFor("the hub") { activity.supportFragmentManager.findFragmentById(R.id.flContainer) is GeneralEditorFragment }
        val hub = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!
        // The argument key is not named; the model is the only VoomieMakeModel among the
        // arguments, and single() fails if there is none or more than one.
        val model = hub.requireArguments().let { args -> args.keySet().mapNotNull { args.getParcelable<VoomieMakeModel>(it) } }.single()
        // 12 s of the source at double speed, without sound
        assertEquals(6000.0, model.voomiePath.getVideoDuration().toDouble(), 150.0)
        assertEquals(false, getDurationAndHasAudio(model.voomiePath).second)
        // The hub's seek bar maximum must equal the model's voomieDuration.
        assertEquals(model.voomieDuration.toInt(), hub.requireView().findViewById<SeekBar>(R.id.seekBar).max)
    }

    @Test
    fun previewPlaysTheReversedSection() {
        val (activity, sequence) = open(10)
        // 30.8 px a second
        drag(sequence, 3f, 64.6f)
        drag(sequence, 317f, 193.8f)
        assertEquals(2 to 6, sequence.section())
        activity.findViewById<View>(R.id.cbReverse).performClick()
        activity.findViewById<View>(R.id.bPreview).performClick()
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so the condition keeps
        // it in started as soon as it appears.
        waitFor("the player") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(FullScreenActivity::class.java.name, started!!.component!!.className)
        // The preview path is the only String extra in the intent, whatever its key.
        val path = started!!.extras!!.keySet().map { started!!.extras!!.get(it) }.filterIsInstance<String>().single()
        // The 4 s section must survive the reverse unchanged in length.
        assertEquals(4000.0, path.getVideoDuration().toDouble(), 150.0)
        // the source brightens, so played backwards the section starts bright and ends dark
        assertTrue(luma(path, last = false) > luma(path, last = true) + 50)
    }

    @Test
    fun theCropBoxKeepsItsWidthAgainstALeftLimitOffZero() {
        // a 100 wide box at 24, dragged 10 left against the limit at 20
        val bounds = CropBounds(24, 0, 124, 100)
        bounds.update(70, 50, -10, 0, 20, 0, 300, 100, 10)
        // Moving 10 left from 24 would put the left edge at 14, beyond the limit, so it stops at
        // 20. The right edge follows to 120, keeping the width at 100.
        assertEquals(listOf(20, 120), listOf(bounds.getLeft(), bounds.getRight()))
    }

    @Test
    fun reverseCancelledMidwayLeavesTheSourceForTheNextPreview() {
        val (activity, sequence) = open(10)
        drag(sequence, 3f, 64.6f)
        drag(sequence, 317f, 193.8f)
        activity.findViewById<View>(R.id.cbReverse).performClick()
        // the trim ends at 50, the reverse starts at 50 again: the user cancels it there
        var halfway = 0
        // The observer watches the fragment's view model directly, so the cancel fires from inside
        // the progress updates.
        val viewModel = activity.supportFragmentManager.fragments.filterIsInstance<EditVideoFragment>().single().viewModel
        viewModel.progressLive.observeForever {
            // The first reading at or above 50 comes from the trim, the second from the reverse;
            // only the second clicks the dialog's negative button.
            if (it >= 50 && ++halfway == 2) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        activity.findViewById<View>(R.id.bPreview).performClick()
        waitFor("the progress dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // the cancel button is enabled 10 s after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After the cancel, progress must be back at 0 before the preview is tried again.
        waitFor("the cancel") { halfway >= 2 && viewModel.progressLive.value == 0 }
        // A second preview after the cancel must still yield a 4 s clip, so the cancelled reverse
        // must not have replaced the source it reads.
        activity.findViewById<View>(R.id.bPreview).performClick()
        var started: android.content.Intent? = null
        waitFor("the player") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        val path = started!!.extras!!.keySet().map { started!!.extras!!.get(it) }.filterIsInstance<String>().single()
        assertEquals(4000.0, path.getVideoDuration().toDouble(), 150.0)
    }

    @Test
    fun failedTrimShowsTheError() {
        val (activity, _) = open(10)
        // the clip is gone when the trim reads it
        File(tmp.root, "clip.mp4").delete()
        // The preview starts the trim, which then finds no input file.
        activity.findViewById<View>(R.id.bPreview).performClick()
        val message = activity.getString(R.string.ffmpeg_unknown_error_description)
        // The wait ends only when the latest dialog shows the ffmpeg_unknown_error_description
        // text.
        waitFor("the error") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
    }
}
