/*
 * Exercises the media helpers end to end with the ffmpeg binary on the PATH, while
 * FfprobeRetrieverShadow answers MediaMetadataRetriever calls. Clips are generated in a temporary
 * folder, turned into commands by the build*Command helpers and run through FfmpegProgress. run
 * requires the job's last progress value to be 100, and assertDuration checks an output's length
 * within 150 ms. Other tests cover sample extraction with and without external storage, metadata
 * and thumbnails, a layout callback on a detached view, and a zero-degree bitmap rotation.
 */
package com.belrivan.media

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.image.ImageUtils
import com.belrivan.editor.model.DoodleModel
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.ffmpeg.FfmpegProgress
import com.belrivan.model.VoomieMakeModel
import com.belrivan.model.VoomieMakeModel.Speed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class])
class MediaEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * -y overwrites outputs and -v error limits the log to errors; inheritIO sends that log to the
     * test output, and any nonzero exit fails the test.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).inheritIO().start().waitFor())

    /** A 4 s 160x120 h264 clip with a sine tone. */
    private fun clip(): String = File(tmp.root, "clip.mp4").path.also {
        // Four seconds at 24 fps plus an AAC sine track, so audio checks find a sound stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=24:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
            "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", it)
    }

    /**
     * A getter, so every use fetches the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * blockingLast waits for the job to end and rethrows its error if it fails.
     */
    private fun run(command: List<String>, lengthMs: Long, factor: Float) =
        assertEquals(100L, FfmpegProgress.execute(command.toTypedArray(), lengthMs, factor).blockingLast())

    /**
     * Allows 150 ms either way, so an expected 1000 accepts anything from 850 to 1150.
     */
    private fun assertDuration(ms: Long, path: String?) =
        assertEquals(ms.toDouble(), path!!.getVideoDuration().toDouble(), 150.0)

    @Test
    fun trimsAtBothSpeedsThenReversesAndOverlaysADoodle() {
        val source = clip()
        // Trims seconds 1 to 3, a 2000 ms span, at the given speed into a new temporary file.
        fun trim(speed: Speed) = VoomieMakeModel(source, createTempFilePath(context), startInSec = 1f, endInSec = 3f,
            voomieWidth = 160, voomieHeight = 120, containerWidth = 160, containerHeight = 120,
            isMute = false, hasAudio = true, speed = speed).also { run(buildTrimCommand(it), 2000, speed.videoFactor) }
        // Double speed halves the 2000 ms span to 1000 ms; half speed on the next line doubles it
        // to 4000 ms.
        val fast = trim(Speed.DOUBLE_NORMAL_SPEED).also { assertDuration(1000, it.voomiePath) }
        val slow = trim(Speed.HALF_NORMAL_SPEED).also { assertDuration(4000, it.voomiePath) }
        // reverse reads the trimmed clip, as ProcessViewModel swaps it in
        val reversed = slow.copy(path = slow.voomiePath, voomiePath = createTempFilePath(context))
        // The reversed output must keep the 4000 ms length of the slowed clip it reads.
        run(buildReverseCommand(reversed), 2000, 2f)
        assertDuration(4000, reversed.voomiePath)
        // A single 40x30 red frame is the doodle image.
        val png = File(tmp.root, "doodle.png").path.also { ffmpeg("-f", "lavfi", "-i", "color=red:s=40x30", "-frames:v", "1", it) }
        // The doodle goes over the 1000 ms fast clip, and the overlay output must keep that
        // length.
        val editor = VoomieEditorModel(voomieMakeModel = fast, doodles = mutableListOf(DoodleModel(0f, 0.5f, 10f, 10f, 30f, 40f, 30f, png)))
        editor.editedVoomiePath = createTempFilePath(context)
        run(buildOverlayCommand(editor), 2000, 0.5f)
        assertDuration(1000, editor.editedVoomiePath)
    }

    @Test
    fun aGifWithoutALocalCopyIsLeftOut() {
        // A one-second 32x32 GIF at 5 fps gives the second GifModel a real file.
        val gif = File(tmp.root, "a.gif").path.also { ffmpeg("-f", "lavfi", "-i", "testsrc=size=32x32:rate=5:duration=1", it) }
        // The default GifModel() is the one without a local copy; leaving it out must still yield
        // the full 4 s clip.
        val editor = VoomieEditorModel(voomieMakeModel = VoomieMakeModel(voomiePath = clip()),
            gifs = mutableListOf(GifModel(), GifModel(0f, 2f, 5f, 5f, 0f, 32f, 32f, gif)))
        editor.editedVoomiePath = createTempFilePath(context)
        run(buildGifCommand(editor), 4000, 1f)
        assertDuration(4000, editor.editedVoomiePath)
    }

    @Test
    fun sampleVoomiesAreExtractedIntoTheVoomieFolder() {
        // This returns at once and the copy runs on another thread, hence the polling that
        // follows.
        context.extractAssetVideosAsync()
        val start = System.currentTimeMillis()
        // Asset names are sorted so the comparison does not depend on listing order.
        val assets = context.assets.list("voomies")!!.sorted()
        // the copy runs on its own thread: wait until every clip reads back as a whole video
        while (runCatching { getVoomieVideos(context).count { it.duration!! >= 4900 } }.getOrNull() != assets.size &&
            System.currentTimeMillis() - start < 10_000) Thread.sleep(50)
        // Each sample must be 5000 ms within 100 ms, matching the 4900 ms threshold used in the
        // wait.
        val voomies = getVoomieVideos(context)
        assertEquals(assets, voomies.map { File(it.path).name }.sorted())
        voomies.forEach { assertEquals(5000.0, it.duration!!.toDouble(), 100.0) }
    }

    @Test
    fun noStorageForTheSampleVoomiesCrashesNothing() {
        // A Vector, because the handler adds from the copying thread while this thread reads the
        // list later.
        val crashes = Vector<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the process-wide handler so a crash on the background thread is recorded
        // instead of lost; the finally block puts back the previous one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Returning null from getExternalFilesDir models a device with no external storage.
            object : ContextWrapper(context) { override fun getExternalFilesDir(type: String?): File? = null }
                .extractAssetVideosAsync()
            // Gives the background copy one real second to finish or crash.
            Thread.sleep(1000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test
    fun readsMetadataAndAFrameSeries() {
        val path = clip()
        // The 4 s clip must read back as about 4000 ms through the shadowed retriever.
        assertEquals(4000.0, path.getVideoDuration().toDouble(), 100.0)
        assertEquals(true, getDurationAndHasAudio(path).second)
        assertEquals(160L, path.getDisplayWidth())
        // Asks for 5 thumbnails over 4000 ms; each pair holds an index and a bitmap, expected at
        // indices 0 to 4 and at the clip's full 160x120.
        val frames = getThumbnailSeries(path, 4000, 5).toList().blockingGet()
        assertEquals(listOf(0, 1, 2, 3, 4), frames.map { it.first })
        frames.forEach { assertEquals(160 to 120, it.second.width to it.second.height) }
    }

    @Test
    fun aViewTakenOffTheScreenBeforeItsLayoutPassGetsNoLayoutCall() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = FrameLayout(activity).also(activity::setContentView)
        val strip = View(activity).also(screen::addView)
        // This idle lets the first layout finish, so onLayoutReady is registered on a view that is
        // already on screen.
        shadowOf(Looper.getMainLooper()).idle()
        var calls = 0
        onLayoutReady(strip) { _, _ -> calls++ }
        screen.removeView(strip) // the hub is left before its strip of frames is laid out
        // This idle would run any pending layout, and the callback must not fire for the removed
        // view.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, calls)
    }

    @Test
    fun turningAFixedBitmapByNothingWithRecycleKeepsItUsable() {
        // A bitmap built from a pixel array; rotating it by 0 with recycle set must return a
        // bitmap that is not recycled.
        val still = Bitmap.createBitmap(IntArray(4), 2, 2, Bitmap.Config.ARGB_8888)
        assertFalse(ImageUtils.rotate(still, 0f, recycle = true).isRecycled)
    }
}
