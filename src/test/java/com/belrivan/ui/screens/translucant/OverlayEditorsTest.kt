/*
 * Covers the GIF picker and word editor that TranslucentActivity opens over the hub, plus parcel
 * round trips for the editor models and shapes. JUnit builds a new instance for each test, so each
 * one gets a freshly generated 10 fps blue clip and its own built activity. A test first installs
 * the hub with hub(), then opens an editor with openGifsEditor or openPreviewEditor and finds it
 * among the fragments. It returns the edits with tvActionDone and checks the hub, or checks
 * outputs with ffprobe and by counting red pixels in extracted frames. idleUntil and the waits
 * alternate sleeping with idling the main looper, so background FFmpeg work can post its results.
 */
package com.belrivan.ui.screens.translucant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import app.shape.Quadrilateral
import app.shape.Style
import app.shape.TextSettings
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.media.FfprobeRetrieverShadow
import com.belrivan.model.VoomieMakeModel
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.translucant.editor.TranslucentPreviewFragment
import com.belrivan.ui.screens.translucant.filter2.GeneralEditorFragment
import com.belrivan.ui.screens.translucant.gifs.GifsEditorFragment
import com.belrivan.ui.view.VideoSequenceView
import com.giphy.sdk.ui.views.GifView
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The GIF and text editors, opened by TranslucentActivity over the hub, on a 4 s generated clip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayEditorsTest {
    /**
     * The clip goes to the system temp directory and is written when the instance is built, before
     * any test body runs.
     */
    private val clip = File.createTempFile("clip", ".mp4").also {
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=blue:s=160x120:r=10:d=4", "-pix_fmt", "yuv420p", it.path)
    }
    private val make = VoomieMakeModel(voomiePath = clip.path, endInSec = 4f, voomieWidth = 160, voomieHeight = 120,
        containerWidth = 160, containerHeight = 120, voomieDuration = 4000)
    private val activity = Robolectric.buildActivity(TranslucentActivity::class.java).setup().get()

    /**
     * Merges stderr into stdout and returns all output once the process closes it; the exit code
     * is not read.
     */
    private fun run(vararg command: String) =
        ProcessBuilder(*command).redirectErrorStream(true).start().inputStream.bufferedReader().readText()

    private fun idleUntil(done: () -> Boolean) {
        // Up to 1500 tries 20 ms apart, about 30 s in all, before the test fails.
        repeat(1500) { if (done()) return; Thread.sleep(20); ShadowLooper.idleMainLooper() }
        fail("timed out")
    }

    private fun hub(): GeneralEditorFragment {
        activity.onModelChanged(make)
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.fragments.filterIsInstance<GeneralEditorFragment>().single()
    }

    /**
     * The view itself first, then every descendant depth first, so single() and count() see the
     * whole tree.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Red pixels of the frame at the given second (the word is red on a blue clip). */
    private fun redAt(video: String, second: Double): Int {
        val png = File.createTempFile("frame", ".png")
        run("ffmpeg", "-y", "-ss", "$second", "-i", video, "-frames:v", "1", png.path)
        val frame = BitmapFactory.decodeFile(png.path)
        // The red channel is bits 16 to 23 of the ARGB pixel; above 180 counts as the red word.
        // The flat index maps to x as i % width and y as i / width.
        return (0 until frame.width * frame.height).count { (frame.getPixel(it % frame.width, it / frame.width) shr 16 and 0xFF) > 180 }
    }

    @Test
    fun twoGifsPickedPreviewedAndReturned() {
        val hub = hub()
        activity.openGifsEditor(hub, VoomieEditorModel(voomieMakeModel = make))
        ShadowLooper.idleMainLooper()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<GifsEditorFragment>().single()
        // The editor opens the first picker itself; each later GIF needs bAddGif first.
        listOf("fire", "hello").forEachIndexed { i, name ->
            if (i > 0) editor.requireView().findViewById<View>(R.id.bAddGif).performClick()
            ShadowLooper.idleMainLooper()
            val picker = editor.childFragmentManager.findFragmentByTag("giphy_dialog") as GiphyDialogFragment
            // Picks the GifView whose contentDescription matches; single() fails if the picker
            // shows none or several.
            picker.requireView().all().single { it is GifView && it.contentDescription == name }.performClick()
            ShadowLooper.idleMainLooper()
        }
        editor.requireView().findViewById<View>(R.id.bPreview).performClick()
        // peek leaves the intent queued, so the next line can still take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(FullScreenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val preview = editor.viewModel.editorModelUpdates.value!!.editedVoomiePath!!
        // ffprobe prints only the container duration, which must be 4 s within 0.2.
        assertEquals(4.0, run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", preview).trim().toDouble(), 0.2)
        editor.requireView().findViewById<View>(R.id.tvActionDone).performClick()
        ShadowLooper.idleMainLooper()
        // the hub's preview lays the two returned GIFs over the clip
        hub.requireView().findViewById<View>(R.id.bPreview).performClick()
        idleUntil { hub.viewModel.modelLD.value != null }
        // Only GIFs with a local path count, and both picked GIFs must have one after the hub's
        // preview.
        assertEquals(2, hub.viewModel.modelLD.value!!.gifs.count { it.gifLocalPath != null })
        // the hub's own screen shows the two returned GIFs
        assertEquals(2, hub.requireView().findViewById<View>(R.id.editableContainer).all().count { it is GifView })
    }

    @Test
    fun wordInFontAndColourWithItsTimeRange() {
        val hub = hub()
        activity.openPreviewEditor(hub, VoomieEditorModel(voomieMakeModel = make))
        ShadowLooper.idleMainLooper()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<TranslucentPreviewFragment>().single()
        val view = editor.requireView()
        view.findViewById<VideoSequenceView>(R.id.videoSequenceView).apply {
            draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
            // The word will show from 1 s to 4 s; the draw above runs the view's onDraw before the
            // range is set.
            setSectionRange(1f, 4f)
        }
        view.findViewById<EditText>(R.id.etWord).setText("Hi")
        view.findViewById<Spinner>(R.id.spFonts).setSelection(2)
        // The third font and the third colour swatch are picked.
        view.findViewById<LinearLayout>(R.id.llColors).getChildAt(2).performClick()
        view.findViewById<View>(R.id.bAddWord).performClick()
        view.findViewById<View>(R.id.tvActionDone).performClick()
        ShadowLooper.idleMainLooper()
        // the hub's screen shows the word only inside its time range
        val shown = hub.requireView().findViewById<View>(R.id.editableContainer).all().single { it is Style }
        // At the hub's starting seek time the word is outside its range, so it is hidden.
        assertEquals(View.GONE, shown.visibility)
        // Setting progress to 2000 moves the seek time into the range, and the word shows.
        hub.requireView().findViewById<SeekBar>(R.id.seekBar).progress = 2000
        assertEquals(View.VISIBLE, shown.visibility)
        // the hub's save overlays the word's PNG in its time range only
        hub.requireView().findViewById<View>(R.id.tvSave).performClick()
        idleUntil { hub.viewModel.preparedPathLD.value != null }
        val saved = hub.viewModel.preparedPathLD.value!!
        // At 0.5 s, before the range, no pixel may be red; at 2 s the word must add more than 20
        // red pixels.
        assertEquals(0, redAt(saved, 0.5))
        assertTrue(redAt(saved, 2.0) > 20)
    }

    @Test
    fun sixthGifIsRefused() {
        // Five GIFs are already present, so opening the editor must show gifs_limit_error instead
        // of the picker.
        val full = VoomieEditorModel(voomieMakeModel = make).apply { repeat(5) { gifs.add(GifModel()) } }
        activity.openGifsEditor(hub(), full)
        ShadowLooper.idleMainLooper()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<GifsEditorFragment>().single()
        assertNull(editor.childFragmentManager.findFragmentByTag("giphy_dialog"))
        val alert = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.gifs_limit_error), alert.text.toString())
    }

    @Test
    fun editedPathComesBackFromTheParcel() {
        val parcel = Parcel.obtain()
        VoomieEditorModel(editedVoomiePath = "edited.mp4", voomieMakeModel = make).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Reading back from position 0 must restore editedVoomiePath.
        assertEquals("edited.mp4", VoomieEditorModel.CREATOR.createFromParcel(parcel).editedVoomiePath)
    }

    @Test
    fun tappedWordIsEditedAndDeletedWordRemoved() {
        activity.openPreviewEditor(hub(), VoomieEditorModel(voomieMakeModel = make))
        ShadowLooper.idleMainLooper()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<TranslucentPreviewFragment>().single().requireView()
        val word = view.findViewById<EditText>(R.id.etWord)
        val words = view.findViewById<ViewGroup>(R.id.textContainer)
        listOf("one", "two").forEach { word.setText(it); view.findViewById<View>(R.id.bAddWord).performClick() }
        ShadowLooper.idleMainLooper()
        // Words start at child index 1 of textContainer; child 1 is "one" and child 2 is "two".
        val first = words.getChildAt(1) as Style
        first.offsetLeftAndRight(-first.width / 4) // the words share the middle: move the first one aside
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A tap at a quarter of the width and half the height lands on the shifted first word
            // alone.
            words.dispatchTouchEvent(MotionEvent.obtain(t, t, it, words.width / 4f, words.height / 2f, 0))
        }
        // Tapping a word loads its text into etWord, and later edits go to that word only.
        assertEquals("one", word.text.toString())
        word.setText("uno")
        assertEquals("uno" to "two", first.settings.text to (words.getChildAt(2) as Style).settings.text)
        view.findViewById<View>(R.id.bDeleteWord).performClick()
        // Delete removes the tapped word, leaving only "two".
        assertEquals(listOf("two"), (1 until words.childCount).map { (words.getChildAt(it) as Style).settings.text })
    }

    @Test
    fun aCopiedFrameMovesAlone() {
        val frame = Quadrilateral().apply { setPoints(0f, 0f, 10f, 5f) }
        // Moving the copy's points must leave the original's corners where they were.
        frame.copy().setPoints(1f, 1f, 2f, 2f)
        assertEquals(listOf(0f, 10f), listOf(frame.topLeft.x, frame.bottomRight.x))
    }

    @Test
    fun textSettingsInAParcelLeaveWhatFollowsInPlace() {
        val parcel = Parcel.obtain()
        TextSettings().apply { setText("hi") }.writeToParcel(parcel, 0)
        parcel.writeInt(7)
        parcel.setDataPosition(0)
        assertEquals("hi", TextSettings(parcel).text)
        // Reading the settings must consume exactly what writeToParcel wrote, so the 7 written
        // after them is read next.
        assertEquals(7, parcel.readInt())
    }

    @Test
    @Config(shadows = [FfprobeRetrieverShadow::class])
    fun outOfOrderFrameAfterScrubbingLeavesNoRecycledPreview() {
        activity.openGifsEditor(hub(), VoomieEditorModel(voomieMakeModel = make))
        ShadowLooper.idleMainLooper()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<GifsEditorFragment>().single()
        val row = editor.requireView().findViewById<ViewGroup>(R.id.llThumbnails)
        // Waits until the row has more than one frame and the last index delivered matches its
        // last child.
        waitFor("the frame row") { row.childCount > 1 && editor.viewModel.thumbnails.value?.first == row.childCount - 1 }
        // dragging the timeline's start shows the stored frame under it
        val timeline = editor.requireView().findViewById<VideoSequenceView>(R.id.videoSequenceView)
        timeline.draw(Canvas(Bitmap.createBitmap(timeline.width, timeline.height, Bitmap.Config.ARGB_8888)))
        // Moves the timeline's start from x 1 to the middle; the preview then shows the stored
        // frame for that point.
        listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to timeline.width / 2f, MotionEvent.ACTION_MOVE to timeline.width / 2f).forEach { (a, x) ->
            timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, timeline.height / 2f, 0))
        }
        val preview = editor.requireView().findViewById<ImageView>(R.id.ivPreview)
        val shown = (preview.drawable as BitmapDrawable).bitmap
        // A thumbnail for index 0 arrives after the scrub; the bitmap shown before must be
        // recycled, and the preview must not hold a recycled one.
        editor.viewModel.thumbnails.value = 0 to Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        assertTrue(shown.isRecycled)
        assertNotEquals(true, (preview.drawable as? BitmapDrawable)?.bitmap?.isRecycled)
    }

    @Test
    fun failedWordPreviewIsReported() {
        activity.openPreviewEditor(hub(), VoomieEditorModel(voomieMakeModel = make))
        ShadowLooper.idleMainLooper()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<TranslucentPreviewFragment>().single()
        editor.requireView().findViewById<EditText>(R.id.etWord).setText("Hi")
        editor.requireView().findViewById<View>(R.id.bAddWord).performClick()
        // Waits for the end frame and for the frame indexed 7, so frame loading is done before the
        // clip goes.
        waitFor("the frames") { editor.viewModel.endBitmap.value != null && editor.viewModel.indexedBitmap.value?.first == 7 }
        clip.delete() // the clip is gone, so the word's FFmpeg run fails
        editor.requireView().findViewById<View>(R.id.bPreview).performClick()
        waitFor("the error") { editor.viewModel.errorMessage.value != null }
        // After the error, loading must be false as well.
        assertEquals(false, editor.viewModel.loading.value)
    }
}
