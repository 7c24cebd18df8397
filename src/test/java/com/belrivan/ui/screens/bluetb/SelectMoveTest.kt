/*
 * Checks the clip-picking screen under Robolectric, using real clips that ffmpeg generates at test
 * time. The first test fills an in-memory MediaStore provider with a 2 s clip and a 5 s clip and
 * opens the screen through its own start helper. It then checks that the short clip is shown
 * blurred and refused with a dialog, and that the valid clip opens TranslucentActivity. It also
 * sends camera and Google Photos results back to the activity and expects the same length check to
 * apply to them. The second test binds one view holder to three models in turn and checks that
 * late duration callbacks can only pick the model the row currently shows.
 */
package com.belrivan.ui.screens.bluetb

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivan.media.FfprobeRetrieverShadow
import com.belrivan.model.MoveModel
import com.belrivan.ui.screens.bluetb.selectmove.adapter.MovieAdapter
import com.belrivan.ui.screens.bluetb.selectmove.adapter.MovieClickListener
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity.ScreenType
import com.belrivan.ui.screens.translucant.TranslucentActivity
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class])
class SelectMoveTest {
    /**
     * Each generated clip is written here, and the folder is emptied after every test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** MediaStore's video table: the test inserts rows, the app queries them. */
    class Media : ContentProvider() {
        // Rows live only in this provider instance and are kept in insertion order; there is no
        // delete or update.
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        // A null ContentValues throws at `!!`, and the caller gets back the table uri it passed,
        // not a per-row uri.
        override fun insert(uri: Uri, v: ContentValues?) = uri.also { rows += v!! }
        // Selection, arguments and sort order are ignored, so every stored row comes back in
        // insertion order. Each row is reduced to the requested projection columns, and a column
        // that was never put reads as null.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { rows.forEach { r -> addRow(p!!.map { r.get(it) }) } }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The Robolectric application; its shadow records the activities started through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Renders ffmpeg's lavfi test pattern at 64x48 and 10 fps for the given number of seconds, so
     * clip(5) is a real 5 s file. If ffmpeg cannot start, start() throws; if it exits non-zero,
     * the assert fails, so a broken toolchain stops the test here.
     */
    private fun clip(seconds: Int) = File(tmp.root, "clip$seconds.mp4").also {
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
            "testsrc=size=64x48:rate=10:duration=$seconds", "-pix_fmt", "yuv420p", it.path).start().waitFor())
    }

    /**
     * Runs every task currently queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the message text of the most recent dialog, which throws if no dialog has been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Registers a fake activity, "<pkg>.Main" in package pkg, so the package manager resolves the
     * intent to that package.
     */
    private fun resolves(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test
    fun listsClipsRefusesTheShortOneAndOpensTheEditorForTheValidOne() {
        // Registers Media under the MediaStore authority, so the app's MediaStore queries reach
        // the rows inserted below.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        val short = clip(2)
        val valid = clip(5)
        listOf(short, valid).forEachIndexed { i, f ->
            app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Video.Media.DATA, f.path)
                // The stored durations match the real files: i=0 gives 2000 ms and i=1 gives 5000
                // ms. DATE_ADDED 0 and 1 makes the valid clip the newer one.
                put(MediaStore.Video.Media.DURATION, 1000L * (i * 3 + 2))
                put(MediaStore.Video.Media.DATE_ADDED, i.toLong())
            })
        }
        BlueToolbarActivity.start(app, ScreenType.SELECT_MOVIE_SCREEN)
        // start() only records the intent on the application shadow; building the activity from
        // nextStartedActivity is what actually launches it.
        val activity = Robolectric.buildActivity(BlueToolbarActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvRequest)
        // Waits up to 300 rounds of a 10 ms sleep plus a looper idle for the list to reach two
        // items; it does not fail on its own if the count is never reached.
        repeat(300) { if (rv.adapter?.itemCount != 2) { Thread.sleep(10); idle() } }
        // A RecyclerView creates no view holders until it has been measured and laid out, and
        // row() would get null without this step.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        val row = { i: Int, id: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id) }
        // newest first: the valid clip, then the short one, blurred and without a play icon
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(row(0, R.id.vBlur).visibility, row(0, R.id.ivPlay).visibility))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row(1, R.id.vBlur).visibility, row(1, R.id.ivPlay).visibility))

        // 2 s is below the 3 s minimum, so tapping the short clip must raise the dialog instead of
        // opening the editor.
        row(1, R.id.ivPreview).performClick()
        assertEquals("The video must be from 3 to 180 seconds long.", dialogText())
        row(0, R.id.ivPreview).performClick()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(TranslucentActivity::class.java.name, editor.component!!.className)

        // camera and Google Photos results reach the same check
        resolves(Intent(MediaStore.ACTION_VIDEO_CAPTURE), "camera")
        activity.findViewById<View>(R.id.vCamera).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The 180 s limit passed to the camera matches the upper bound in the refusal message.
        assertEquals(180, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(valid)))
        // Lets the activity finish handling the result before checking what it started.
        idle()
        assertEquals(TranslucentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val photos = "com.google.android.apps.photos"
        // The Photos package is installed and registered as a video picker, so the screen sends
        // the pick intent explicitly to that package, as the component assertion checks.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = photos })
        resolves(Intent(Intent.ACTION_PICK).setType("video/*"), photos)
        activity.findViewById<View>(R.id.vGooglePhoto).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(photos, pick.intent.component!!.packageName)
        // Returning the 2 s clip from Photos must end in the same refusal as picking it from the
        // list.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(short)))
        idle()
        assertEquals("The video must be from 3 to 180 seconds long.", dialogText())
    }

    @Test
    fun aRecycledRowPicksOnlyTheItemItShows() {
        val picked = mutableListOf<String?>()
        // A null parent is passed, so the holder inflates its row without attaching it to
        // anything.
        val holder = MovieAdapter.MovieViewHolder.createHolder(LayoutInflater.from(app), null, object : MovieClickListener {
            override fun onMoveClicked(model: MoveModel) { picked += model.path }
        })
        // A null duration stands for a clip that is still being probed; hasAudio is set to false
        // before binding.
        fun movie(path: String, duration: Long? = null) = MoveModel(path, duration).apply { hasAudio = false }
        val probing = movie("b.mp4")
        val shown = movie("c.mp4")
        // the row showed a probed clip, then one still probing, and now shows a third still probing
        holder.bind(movie("a.mp4", 5000))
        holder.bind(probing)
        holder.bind(shown)
        // The duration arrives for a model this row no longer shows, so the click that follows
        // must pick nothing, because the shown model still has no duration.
        probing.duration = 5000; probing.notifyDuration()
        holder.itemView.findViewById<View>(R.id.ivPreview).performClick()
        // Only once the shown model gets its own duration does a click deliver it.
        shown.duration = 5000; shown.notifyDuration()
        holder.itemView.findViewById<View>(R.id.ivPreview).performClick()
        // Exactly one pick, "c.mp4": neither the first bound clip, even though it had a duration,
        // nor the stale probing one leaked through.
        assertEquals(listOf("c.mp4"), picked)
    }
}
