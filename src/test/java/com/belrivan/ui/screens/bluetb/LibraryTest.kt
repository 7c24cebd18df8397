/*
 * Drives BlueToolbarActivity's library list with real clips made by ffmpeg in the app's
 * Movies/Voomie folder, while FfprobeRetrieverShadow reads them. Screens open through intents.
 * rows polls the RecyclerView until its adapter holds the wanted count, and import opens the
 * screen with a file URI as its data. Two tests set the order of a background folder scan against
 * an import's save, using latches in beforeProbe and RxJava plugin hooks. clear resets the
 * selection, the hook and the plugins after each test.
 */
package com.belrivan.ui.screens.bluetb

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belrivan.media.FfprobeRetrieverShadow
import com.belrivan.media.getDisplayHeight
import com.belrivan.media.getDisplayWidth
import com.belrivan.media.saveSelectedNames
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity.ScreenType
import com.belrivan.ui.screens.bluetb.voomies.adapter.VoomieAdapter
import com.belrivan.ui.screens.translucant.waitFor
import com.voomie.videolivewallpaper.R
import io.reactivex.SingleObserver
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.reactivestreams.Subscriber
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class])
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The library lists this folder and imports save into it; mkdirs makes sure it exists before
     * clips are written.
     */
    private val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Voomie").apply { mkdirs() }

    /**
     * Writes a test-pattern clip of the given size and length at 10 fps; audio adds extra ffmpeg
     * arguments, and modified sets the file time, with later times listed first, as
     * listsTicksDeletesAndImports expects.
     */
    private fun clip(file: File, size: String, modified: Long = 0, seconds: Int = 4, audio: List<String> = listOf()) = file.also {
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
            "testsrc=size=$size:rate=10:duration=$seconds", *audio.toTypedArray(), "-pix_fmt", "yuv420p", it.path).start().waitFor())
        // A value of 0 keeps the time ffmpeg wrote.
        if (modified > 0) it.setLastModified(modified)
    }

    /**
     * setup runs create, start and resume, so the list exists before the lookup.
     */
    private fun open(intent: Intent): RecyclerView =
        Robolectric.buildActivity(BlueToolbarActivity::class.java, intent).setup().get().findViewById(R.id.rvRequest)

    /**
     * Polls up to 1000 rounds of a 10 ms real sleep plus a main looper idle, about ten seconds,
     * until the adapter has count rows and also() holds; it then lays the list out at 1080x1920 so
     * row views exist for click.
     */
    private fun RecyclerView.rows(count: Int, also: () -> Boolean = { true }): VoomieAdapter {
        repeat(1000) {
            if (adapter?.itemCount == count && also()) { measure(0, 0); layout(0, 0, 1080, 1920); return adapter as VoomieAdapter }
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("rows never reached $count")
    }

    /**
     * This depends on the layout done by rows; a row outside the laid-out area has no view holder,
     * and the !! then throws.
     */
    private fun RecyclerView.click(row: Int, id: Int) =
        findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id).performClick()

    // AppPrefs keeps the first test's preferences: the selection is emptied for the other tests
    @After
    fun clear() {
        // Runs after every test, even a failed one, so the selection, a blocking beforeProbe or an
        // RxJava hook cannot carry over into the next test.
        saveSelectedNames(null)
        FfprobeRetrieverShadow.beforeProbe = {}
        RxJavaPlugins.reset()
    }

    private fun import(file: File) = open(Intent(app, BlueToolbarActivity::class.java).setData(Uri.fromFile(file)))

    @Test
    fun aDownloadThatIsNotAVideoShowsItsMessageAndSavesNothing() {
        import(tmp.newFile("notes.txt").apply { writeText("not a video") })
        // Idling delivers the message dialog; the folder must still be empty afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.video_only),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(0, folder.list()!!.size)
    }

    @Test
    fun aProcessedImportStaysListedWhenTheScanStartedWithItEndsLast() {
        // A time of 100000 ms makes this clip older than the import's new file, so the saved
        // import is expected first.
        val kept = clip(File(folder, "Voomie-kept.mp4"), "48x64", 100_000L)
        // the scan started with FFmpeg probes the kept clip off the main thread: it waits for the saved row
        val scanMayEnd = CountDownLatch(1)
        // Only probes of the kept clip off the main thread wait, so the scan stalls there until
        // the saved row shows.
        FfprobeRetrieverShadow.beforeProbe = { if (it == kept.path && Looper.myLooper() != Looper.getMainLooper()) scanMayEnd.await() }
        val rv = import(clip(tmp.newFile("download.mp4"), "320x180", seconds = 12))
        // Waits for a single row whose path lies in the folder, meaning the import was saved and
        // listed, before the scan may end.
        val saved = rv.rows(1) { (rv.adapter as VoomieAdapter).allItems[0].path?.startsWith(folder.path) == true }.allItems[0].path
        // Releasing the scan makes its result arrive last, and the saved row must survive that
        // update.
        scanMayEnd.countDown()
        rv.rows(2) { (rv.adapter as VoomieAdapter).allItems.any { it.path == kept.path } }
        // Newest first: the saved import, then the kept clip.
        assertEquals(listOf(saved, kept.path), (rv.adapter as VoomieAdapter).allItems.map { it.path })
    }

    @Test
    fun aProcessedImportStaysListedWhenTheScanReadBeforeTheSaveIsDeliveredAfterIt() {
        val kept = clip(File(folder, "Voomie-kept.mp4"), "48x64", 100_000L)
        // FFmpeg's progress waits for the screen; the scan reads the folder once FFmpeg's 100 waits on the main thread,
        // and the main thread runs once the scan's answer waits behind it
        val opened = CountDownLatch(1); val finished = CountDownLatch(1); val answered = CountDownLatch(1)
        // Wraps every Flowable subscriber: each Long progress value waits until the screen is
        // open, and once 100 has been passed on, finished opens.
        @Suppress("UNCHECKED_CAST") RxJavaPlugins.setOnFlowableSubscribe { _, s -> (s as Subscriber<Any?>).let { down ->
            object : Subscriber<Any?> by down {
                override fun onNext(t: Any?) { if (t is Long) opened.await(); down.onNext(t); if (t == 100L) finished.countDown() }
            } } }
        // Wraps every Single observer so answered opens after a List result, the scan's answer,
        // has been delivered.
        @Suppress("UNCHECKED_CAST") RxJavaPlugins.setOnSingleSubscribe { _, o -> (o as SingleObserver<Any>).let { down ->
            object : SingleObserver<Any> by down {
                override fun onSuccess(t: Any) { down.onSuccess(t); if (t is List<*>) answered.countDown() }
            } } }
        // The scan's probe of the kept clip waits until FFmpeg's 100 has gone downstream.
        FfprobeRetrieverShadow.beforeProbe = { if (it == kept.path && Looper.myLooper() != Looper.getMainLooper()) finished.await() }
        val rv = import(clip(tmp.newFile("download.mp4"), "320x180", seconds = 12))
        // Lets progress flow once the activity exists.
        opened.countDown()
        // Blocks the test thread until the scan's list has been delivered.
        answered.await()
        val rows = rv.rows(2).allItems.map { it.path }
        // The first row is checked only by its folder, since the saved file's name is not known;
        // the kept clip must come second.
        assertEquals(listOf(folder.path, kept.path), listOf(File(rows[0]!!).parent, rows[1]))
    }

    @Test
    fun aLandscapeImportFFmpegFailsOnHidesTheWaitAndSaysSo() {
        // FFmpeg refuses to copy this clip's mp3 track, so processing fails
        import(clip(tmp.newFile("download.mp4"), "320x180", audio = listOf("-f", "lavfi", "-i", "sine=duration=4", "-c:a", "libmp3lame")))
        // The clip above is a landscape clip with an mp3 track; processing is expected to fail
        // with this message.
        val failed = app.getString(R.string.ffmpeg_unknown_error_description)
        waitFor("the failure message") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == failed }
        // Exactly one dialog still showing means the wait dialog was dismissed when the error
        // appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun listsTicksDeletesAndImports() {
        // Three clips with times of 100000, 200000 and 300000 ms; the list shows newest first, so
        // saved[2] is row 0.
        val saved = (1..3).map { clip(File(folder, "Voomie-$it.mp4"), "48x64", it * 100_000L) }
        BlueToolbarActivity.start(app, ScreenType.VOOMIE_LIBRARY_SCREEN)
        var rv = open(shadowOf(app).nextStartedActivity)
        val adapter = rv.rows(3)
        assertEquals(saved.reversed().map { it.path }, adapter.allItems.map { it.path })

        // Ticking rows 0 and 1 selects saved[2] and saved[1], as the stored set then shows.
        rv.click(0, R.id.cbSelectVoomie)
        rv.click(1, R.id.cbSelectVoomie)
        assertEquals(setOf(saved[2].path, saved[1].path), AppPrefs.storedSet)

        // Removing row 0, which is saved[2], asks for confirmation; the positive button deletes
        // it.
        rv.click(0, R.id.ivRemove)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the delete and the list update run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(saved[2].exists())
        assertEquals(2, adapter.itemCount)
        // a new screen reads the stored selection again: the deleted clip stays out of it
        BlueToolbarActivity.start(app, ScreenType.VOOMIE_LIBRARY_SCREEN)
        rv = open(shadowOf(app).nextStartedActivity)
        val reloaded = rv.rows(2)
        // The deleted path has been dropped from the stored selection by the time the list
        // reloads.
        assertEquals(setOf(saved[1].path), AppPrefs.storedSet)
        // Row 0 is saved[1], still ticked; row 1 is saved[0], which was never ticked.
        assertEquals(listOf(true, false), reloaded.allItems.map { it.isSelected })

        // a landscape download is cropped by FFmpeg into a new row at the top
        val download = clip(tmp.newFile("download.mp4"), "640x360", seconds = 20)
        // A 640x360 download is imported; the new row must lie in the folder and must not be one
        // of the three earlier clips.
        rv = open(Intent(app, BlueToolbarActivity::class.java).setData(Uri.fromFile(download)))
        val imported = rv.rows(3) { (rv.adapter as VoomieAdapter).allItems[0].path?.startsWith(folder.path) == true &&
                (rv.adapter as VoomieAdapter).allItems[0].path !in saved.map { it.path } }
        val path = imported.allItems[0].path!!
        assertTrue(File(path).exists())
        // The import is cropped to portrait, so its width is less than its height.
        assertTrue(path.getDisplayWidth() < path.getDisplayHeight())
    }
}
