/*
 * Robolectric tests that drive the doodles editor inside a TranslucentActivity through its real
 * views and check what it hands back. The first test draws two strokes, undoes and redoes one,
 * places the cropped drawing as an overlay, drags it, waits for the preview to start
 * FullScreenActivity and samples the rendered video with an ffmpeg process. The second detaches
 * and reattaches the editor fragment to rebuild its view, then checks that touching an existing
 * doodle still selects its time span. Every input is followed by frame() so posted work runs and
 * the window is drawn, and Hub receives the editor's result.
 */
package com.belrivan.ui.screens.translucant.doodles

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belrivan.editor.model.DoodleModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.model.VoomieMakeModel
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.translucant.TranslucentActivity
import com.belrivan.ui.view.VideoSequenceView
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import paint.view.PaintView
import paint.view.RasterCanvas
import java.time.Duration

// By name: the first test's application stays the one view models are made with, and the
// rendering case reads its output from its own cache folder.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RasterCanvas::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DoodlesEditorFragmentTest {
    /**
     * Advances the main looper's clock by 200 ms so posted and delayed work runs, then draws the
     * whole window into a bitmap the size of the test clip so drawing code also runs.
     */
    private fun View.frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        rootView.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Reads the floats as (x, y) points: the first point is ACTION_DOWN, the last is ACTION_UP and
     * any between are ACTION_MOVE, so (a, b, c, d, c, d) gives down, move, up. With a single point
     * there is no UP.
     */
    private fun View.touch(vararg xy: Float) = xy.toList().chunked(2).forEachIndexed { i, (x, y) ->
        val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xy.size / 2 - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        // The events carry down and event time 0; the frame after each one lets the view react
        // before the next arrives.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        frame()
    }

    /**
     * Starts an ffmpeg process from the path with only errors logged; callers either wait for it
     * or read its standard output.
     */
    private fun ffmpeg(vararg args: String) = ProcessBuilder("ffmpeg", "-v", "error", *args).start()

    /** A black 320x470 clip of [seconds] in the activity's cache, as the trim step hands it on. */
    private fun blackClip(activity: TranslucentActivity, seconds: Int): VoomieMakeModel {
        val clip = activity.cacheDir.path + "/clip$seconds.mp4"
        // The lavfi colour source writes a black 320x470 clip of the given length; waitFor blocks
        // until the file exists.
        ffmpeg("-f", "lavfi", "-i", "color=c=black:s=320x470:d=$seconds", "-pix_fmt", "yuv420p", clip).waitFor()
        // Video and container are both 320x470, so screen and video coordinates share a scale.
        return VoomieMakeModel(voomiePath = clip, endInSec = seconds.toFloat(), voomieDuration = seconds * 1000L, voomieWidth = 320,
            voomieHeight = 470, containerWidth = 320, containerHeight = 470)
    }

    /**
     * Fails if the paint view has no strokes to crop to; otherwise gives the crop's x, y, width
     * and height.
     */
    private fun PaintView.crop() = cropToStrokes()!!.run { listOf(x, y, bitmap.width.toFloat(), bitmap.height.toFloat()) }

    @Test
    fun doodleIsDrawnPlacedMovedRenderedAndApplied() {
        val activity = Robolectric.buildActivity(TranslucentActivity::class.java).setup().get()
        val make = blackClip(activity, 1)
        val hub = Hub()
        // Hub is committed at once so it exists as the target that receives the editor's result.
        activity.supportFragmentManager.beginTransaction().add(R.id.flContainer, hub).commitNow()
        activity.openDoodlesEditor(hub, VoomieEditorModel(voomieMakeModel = make))
        val root = activity.window.decorView.apply { frame() }
        fun click(id: Int) = root.findViewById<View>(id).performClick().also { root.frame() }

        click(R.id.vsColor)
        // Picks the third swatch of the colour list.
        root.findViewById<RecyclerView>(R.id.rvColors).getChildAt(2).performClick() // red
        val paint = root.findViewById<FrameLayout>(R.id.bitmapContainer).getChildAt(0) as PaintView
        // Each stroke repeats its last point so the UP lands where the move ended.
        paint.touch(100f, 100f, 130f, 100f, 130f, 100f)
        paint.touch(250f, 300f, 260f, 300f, 260f, 300f)
        click(R.id.ivUndo) // pen 10 px: the cut is the touched points +-10, padded by 10
        // Only the first stroke is left: x 100..130 and y 100 widened by 10 give 90..140 and
        // 90..110; padding by 10 more gives x 80, y 80, width 70, height 40.
        assertEquals(listOf(80f, 80f, 70f, 40f), paint.crop())
        click(R.id.ivRedo)
        // Both strokes: x 100..260 and y 100..300 widened and padded give 80..280 and 80..320, so
        // 200 by 240.
        assertEquals(listOf(80f, 80f, 200f, 240f), paint.crop())
        click(R.id.tvActionDone)

        // the cut centred in a square overlay, dragged by the first stroke
        val fingers = root.findViewById<FrameLayout>(R.id.fingersLayout)
        val doodle = fingers.getChildAt(0)
        // The 200x240 cut sits centred in a 240 px square, so the square starts 20 px left of the
        // cut: 80 - 20 = 60, while y stays 80.
        assertEquals(listOf(60f, 80f, 240), listOf(doodle.x, doodle.y, doodle.width))
        // Drags from a point on the first stroke by (50, 80): 60 + 50 = 110 and 80 + 80 = 160.
        fingers.touch(115f, 100f, 165f, 180f, 165f, 180f)
        assertEquals(listOf(110f, 160f), listOf(doodle.x, doodle.y))

        click(R.id.bPreview) // the result plays full screen
        var played: Intent? = null
        // Polls up to 1200 times, sleeping 100 ms and running the looper, until an activity start
        // is recorded; once found, the elvis chain keeps it and skips the sleep.
        for (i in 0 until 1200) played = played ?: shadowOf(activity).nextStartedActivity ?: Thread.sleep(100).let { shadowOf(Looper.getMainLooper()).idle(); null }
        // The render must leave exactly one file whose name starts with "voomie" in the cache.
        val out = activity.cacheDir.listFiles { f -> f.name.startsWith("voomie") }!!.single().path
        assertEquals(FullScreenActivity::class.java.name, played!!.component!!.className)
        // Half the height left over by the video container, added to a screen y to reach the same
        // row in the rendered frame.
        val offset = (470 - root.findViewById<View>(R.id.videoContainer).height) / 2
        // Crops a 2x2 block at (x, y) from the first frame as raw RGB and buckets each of the
        // first pixel's bytes by 100, so 255 reads 2 and near-black reads 0, tolerating encoding
        // noise.
        fun pixel(x: Int, y: Int) = ffmpeg("-i", out, "-vf", "crop=2:2:$x:$y", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
            .inputStream.readBytes().take(3).map { (it.toInt() and 0xFF) / 100 }
        assertEquals(listOf(2, 0, 0), pixel(165, 180 + offset)) // red where the first stroke was moved to
        assertEquals(listOf(0, 0, 0), pixel(20, 20))

        click(R.id.tvActionDone)
        val d = hub.result!!.getParcelableExtra<VoomieEditorModel>(DoodlesEditorFragment.getModelExtraKey())!!.doodles.single()
        // The cut keeps its 20 px inset in the moved square: 110 + 20 = 130; y gets no inset since
        // the square is as tall as the cut.
        assertEquals(listOf(130f, 160f + offset, 200f, 240f), listOf(d.xPos, d.yPos, d.width, d.height))
    }

    @Test
    fun doodleIsStillSelectedByTouchOnceTheViewIsRebuilt() {
        val activity = Robolectric.buildActivity(TranslucentActivity::class.java).setup().get()
        val make = blackClip(activity, 8)
        // The test expects touching this doodle to select 4 s to 8 s of the clip, the two values
        // passed here.
        val doodle = DoodleModel(4f, 8f).apply {
            imageView = ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(100, 100)
                setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
            }
        }
        val hub = Hub()
        activity.supportFragmentManager.beginTransaction().add(R.id.flContainer, hub).commitNow()
        activity.openDoodlesEditor(hub, VoomieEditorModel(voomieMakeModel = make).apply { doodles += doodle })
        val root = activity.window.decorView.apply { frame() }
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<DoodlesEditorFragment>().single()
        // Detaching and reattaching destroys and rebuilds the fragment's view, so the doodle must
        // be placed again on the new one.
        activity.supportFragmentManager.beginTransaction().detach(editor).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(editor).commitNow()
        root.frame()
        root.findViewById<View>(R.id.tvActionDone).performClick() // closes the empty drawing the view opens with
        // Two points give a plain down and up.
        root.findViewById<FrameLayout>(R.id.fingersLayout).touch(50f, 50f, 50f, 50f)
        val (start, end) = root.findViewById<VideoSequenceView>(R.id.videoSequenceView).getSelectedSection()
        // Rounds to one decimal before comparing, e.g. 3.97 becomes 4.0.
        assertEquals(listOf(4f, 8f), listOf(start, end).map { Math.round(it * 10) / 10f })
    }
}

class Hub : Fragment() {
    var result: Intent? = null
    /**
     * Keeps the returned data whatever the request and result codes are.
     */
    override fun onActivityResult(code: Int, ok: Int, data: Intent?) { result = data }
}
