/*
 * Tests GeneralEditorFragment, the hub that follows the trim step: scrubbing and its frame strip,
 * preview and save with overlays, the sheet shown when the app's wallpaper is active, the round
 * trip through the filter picker, and failures in each overlay stage. hub() builds
 * TranslucentActivity and hands it a VoomieMakeModel through onModelChanged, as the trim step
 * would, and the hub then appears in flContainer. Overlays reach the hub through onActivityResult
 * with the GIF editor's request code and a VoomieEditorModel extra, which is what returned()
 * builds. Every clip and image is generated with the ffmpeg executable, and GPUImage is shadowed
 * so filters can run without EGL.
 */
package com.belrivan.ui.screens.translucant

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.belrivan.editor.model.DoodleModel
import com.belrivan.editor.model.GifModel
import com.belrivan.editor.model.TextModel
import com.belrivan.filter.FilterType
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.media.FfprobeRetrieverShadow
import com.belrivan.media.getVideoDuration
import com.belrivan.model.VoomieMakeModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.wallpaper.WallpaperService
import com.belrivan.ui.screens.translucant.filter.FiltersFragment
import com.belrivan.ui.screens.translucant.filter2.GeneralEditorFragment
import com.belrivan.ui.screens.translucant.gifs.GifsEditorFragment
import com.belrivan.viewmodel.RequestCode
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.views.GifView
import com.voomie.videolivewallpaper.R
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import jp.co.cyberagent.android.gpuimage.GPUImage
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class, HubFlowTest.UnfilteredGpuImage::class])
class HubFlowTest {
    /** GPUImage renders through EGL, which the JVM lacks: the frame comes back unfiltered. */
    @Implements(GPUImage::class)
    class UnfilteredGpuImage {
        /**
         * Returns the input bitmap as is, so any filter leaves the frame unchanged.
         */
        @Implementation fun getBitmapWithFilterApplied(bitmap: Bitmap): Bitmap = bitmap
    }

    /**
     * Outputs keep fixed names in this folder; failedStageIsReported deletes trimmed.mp4, the
     * default clip from hub().
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * inheritIO sends ffmpeg's error output to the test log, and the test fails unless the exit
     * code is 0.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).inheritIO().start().waitFor())

    /**
     * The output path goes after the given inputs and options, because ffmpeg takes its output as
     * the last argument.
     */
    private fun file(name: String, vararg lavfi: String) = File(tmp.root, name).path.also { ffmpeg(*lavfi, it) }

    /** The hub on a trimmed 4 s clip, as the trim step hands it on. */
    private fun hub(
        clip: String = file("trimmed.mp4", "-f", "lavfi", "-i", "testsrc=s=160x120:r=24:d=4", "-pix_fmt", "yuv420p", "-c:v", "libx264")
    ): Pair<TranslucentActivity, GeneralEditorFragment> {
        // Sets the GL ES version in the device configuration that Robolectric's ActivityManager
        // reports, before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java))
            .setDeviceConfigurationInfo(android.content.pm.ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        val activity = Robolectric.buildActivity(TranslucentActivity::class.java).setup().get()
        // Handing over the model is what puts the hub into flContainer; voomieDuration is 4000 to
        // match the 4 s clip.
        activity.onModelChanged(VoomieMakeModel(clip, clip, 4000, 0f, 4f, 120, 160, voomieDuration = 4000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity to activity.supportFragmentManager.findFragmentById(R.id.flContainer) as GeneralEditorFragment
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scrubbingShowsTheFrameUnderTheSeekTimeOverAStripOfFrames() {
        // Two seconds of red followed by two of blue, so any frame tells which half of the clip it
        // comes from.
        val halves = file("halves.mp4", "-f", "lavfi", "-i", "color=c=red:s=160x120:r=24:d=2", "-f", "lavfi", "-i",
            "color=c=blue:s=160x120:r=24:d=2", "-filter_complex", "concat=n=2:v=1:a=0", "-pix_fmt", "yuv420p")
        val (_, hub) = hub(halves)
        val preview = hub.requireView().findViewById<ImageView>(R.id.previewImageView)
        // Reads the blue byte of the centre pixel: true above 180, false for a red frame, and null
        // when no bitmap is shown yet.
        fun ImageView.blue() = (drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) and 0xFF > 180 }
        waitFor("the first frame") { preview.drawable != null }
        assertEquals(false, preview.blue())
        val seekBar = hub.requireView().findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 3000
        // Setting progress alone does not count as a finished drag, so the test calls
        // onStopTrackingTouch itself; 3000 falls in the blue half.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        waitFor("the frame at 3 s") { preview.blue() == true }
        // the strip runs from the clip's first frame to its last
        val strip = hub.requireView().findViewById<ViewGroup>(R.id.thumbnailsContainer)
        // The last thumbnail must come from the blue end and the first from the red start.
        waitFor("the strip of frames") { strip.childCount > 1 && (strip.getChildAt(strip.childCount - 1) as ImageView).blue() == true }
        assertEquals(false, (strip.getChildAt(0) as ImageView).blue())
    }

    @Test
    fun previewsAndSavesADoodleAndAGifIntoTheLibrary() {
        val (activity, hub) = hub()
        val gif = file("sticker.gif", "-f", "lavfi", "-i", "color=c=red:s=32x32:r=5:d=1")
        val doodle = file("doodle.png", "-f", "lavfi", "-i", "color=c=blue:s=40x40", "-frames:v", "1")
        // what the GIF editor hands back: the hub's clip with one GIF and one doodle over all 4 s
        val edited = VoomieEditorModel(voomieMakeModel = hub.requireArguments().let { a -> a.keySet().map { a.getParcelable<VoomieMakeModel>(it)!! }.single() })
        // Media wraps the local GIF file in the Giphy model the GifView expects.
        edited.gifs += GifModel(0f, 4f, 10f, 10f, 0f, 32f, 32f).apply { gifView = GifView(activity).apply { setMedia(Media("g", Images(Image(gif)))) } }
        edited.doodles += DoodleModel(0f, 4f, 80f, 40f, 0f, 40f, 40f, doodle)
        // Delivers the edited model as the GIF editor's result, by the route the hub uses for
        // returned edits.
        hub.onActivityResult(RequestCode.GIFS_EDITOR_REQUEST_CODE.value, Activity.RESULT_OK, Intent().putExtra(GifsEditorFragment.modelExtraKey, edited))

        hub.requireView().findViewById<View>(R.id.bPreview).performClick()
        var started: Intent? = null
        waitFor("the preview") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(FullScreenActivity::class.java.name, started!!.component!!.className)
        val preview = started!!.extras!!.keySet().map { started!!.extras!!.get(it) }.filterIsInstance<String>().single()
        assertEquals(4000.0, preview.getVideoDuration().toDouble(), 150.0)

        // WRITE_SETTINGS is granted before the save, and the test then expects the set-wallpaper
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        hub.requireView().findViewById<View>(R.id.tvSave).performClick()
        waitFor("the wallpaper prompt") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.alert_set_wallpaper) }
        // The save must record exactly one stored path, pointing to an existing file outside
        // cacheDir and 4 s long.
        val saved = AppPrefs.storedSet!!.single()
        assertTrue(File(saved).exists() && File(saved).parent != activity.cacheDir.path)
        assertEquals(4000.0, saved.getVideoDuration().toDouble(), 150.0)
    }

    @Test
    fun savingWhileTheWallpaperIsActiveOffersTheLibrary() {
        val (activity, hub) = hub()
        shadowOf(activity.application).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        // Makes WallpaperService the current wallpaper component, so the save shows the options
        // sheet with tvGotoLibrary.
        WallpaperManager.getInstance(activity).setWallpaperComponent(ComponentName(activity, WallpaperService::class.java))
        hub.requireView().findViewById<View>(R.id.tvSave).performClick()
        waitFor("the options sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvGotoLibrary) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGotoLibrary).performClick()
        assertEquals(BlueToolbarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Going to the library starts BlueToolbarActivity and finishes this one.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPickedFilterComesBackToTheHub() {
        val (activity, hub) = hub()
        hub.requireView().findViewById<View>(R.id.llFilters).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val filters = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!
        val list = filters.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSelectFilters)
        // Waits until the list has one row for each FilterType.
        waitFor("the filter previews") { (list.adapter?.itemCount ?: 0) == com.belrivan.filter.FilterType.values().size }
        val row = list.getChildAt(2)
        // The type comes from the row's adapter position rather than its child index, so it holds
        // however the list is laid out.
        val type = com.belrivan.filter.FilterType.values()[list.getChildAdapterPosition(row)]
        assertEquals(activity.getString(type.nameStringRes), row.findViewById<TextView>(R.id.tvFilterName).text)
        row.performClick()
        // the live preview plays the clip, its button naming the next action
        val play = filters.requireView().findViewById<TextView>(R.id.bPreview)
        play.performClick()
        assertEquals(activity.getString(R.string.stop), play.text)
        filters.requireView().findViewById<View>(R.id.tvActionDone).performClick()
        // Lets the fragment transaction commit, so the hub is back in flContainer.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(hub, activity.supportFragmentManager.findFragmentById(R.id.flContainer))
        hub.requireView().findViewById<View>(R.id.bPreview).performClick()
        // The preview result fills modelLD, which must carry the filter chosen in the picker.
        waitFor("the preview") { hub.viewModel.modelLD.value != null }
        assertEquals(type, hub.viewModel.modelLD.value!!.currentFilterType)
        // a filter other than NONE is an edit, so leaving the hub now asks first
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.discard_changes), ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text)
    }

    /** Hands the hub its clip with [change] made, as an editor returns it. */
    private fun GeneralEditorFragment.returned(change: VoomieEditorModel.() -> Unit) = onActivityResult(
        RequestCode.GIFS_EDITOR_REQUEST_CODE.value, Activity.RESULT_OK, Intent().putExtra(GifsEditorFragment.modelExtraKey,
            VoomieEditorModel(voomieMakeModel = requireArguments().let { a -> a.keySet().map { a.getParcelable<VoomieMakeModel>(it)!! }.single() }).apply(change)))

    @Test
    fun filtersWithoutAPathOpenWithoutAThumbnail() {
        val (activity, hub) = hub()
        // A null path with index 0 and NONE must still let the fragment reach the resumed state.
        val filters = FiltersFragment.newInstance(hub, null, 0, FilterType.NONE)
        activity.supportFragmentManager.beginTransaction().add(R.id.flContainer, filters).commitNow()
        assertTrue(filters.isResumed)
    }

    @Test
    fun filterRowsStayOnePerTypeWhenTheScreenIsRebuilt() {
        val (activity, hub) = hub()
        hub.requireView().findViewById<View>(R.id.llFilters).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val filters = activity.supportFragmentManager.findFragmentById(R.id.flContainer) as FiltersFragment
        fun rows() = filters.requireView().findViewById<RecyclerView>(R.id.rvSelectFilters).adapter?.itemCount ?: 0
        waitFor("the filter previews") { rows() == FilterType.values().size }
        var delivered = 0
        // Counts every delivery, including the one observeForever makes at once for a value that
        // is already set.
        filters.viewModel.filtersPreviewLD.observeForever { delivered++ }
        // Detaching and reattaching destroys and rebuilds the fragment's view, which is the
        // rebuild under test.
        activity.supportFragmentManager.beginTransaction().detach(filters).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(filters).commitNow()
        // Waiting for more deliveries than there are types makes sure previews have arrived again
        // before the rows are counted.
        waitFor("the previews again") { delivered > FilterType.values().size }
        assertEquals(FilterType.values().size, rows())
    }

    @Test
    fun aGifWithoutItsViewIsLeftOutOfThePreview() {
        val (_, hub) = hub()
        // The GIF has a time range but no gifView, and the preview must still complete.
        hub.returned { gifs += GifModel(0f, 4f) }
        hub.requireView().findViewById<View>(R.id.bPreview).performClick()
        waitFor("the preview") { hub.viewModel.modelLD.value != null }
    }

    /** The clip is gone when the preview runs, so the FFmpeg run of the stage that [overlay] needs fails. */
    private fun failedStageIsReported(overlay: VoomieEditorModel.(Activity) -> Unit) {
        val (activity, hub) = hub()
        val strip = hub.requireView().findViewById<ViewGroup>(R.id.thumbnailsContainer)
        // Waits until the strip has received its last thumbnail, so frame extraction has finished
        // before the clip is deleted.
        waitFor("the strip") { hub.viewModel.indexedBitmapLD.value?.first == strip.childCount - 1 }
        hub.returned { overlay(activity) }
        File(tmp.root, "trimmed.mp4").delete()
        hub.requireView().findViewById<View>(R.id.bPreview).performClick()
        waitFor("the error") { hub.viewModel.errorMessage.value != null }
        // After the error, loading must be cleared as well.
        assertEquals(false, hub.viewModel.loading.value)
    }

    /**
     * Every call rewrites the same overlay.png, so one test's doodle or text gets a fresh blue
     * square.
     */
    private fun png() = file("overlay.png", "-f", "lavfi", "-i", "color=c=blue:s=40x40", "-frames:v", "1")

    @Test
    fun aFailedGifStageIsReported() = failedStageIsReported { activity ->
        val gif = file("sticker.gif", "-f", "lavfi", "-i", "color=c=red:s=32x32:r=5:d=1")
        gifs += GifModel(0f, 4f, 10f, 10f, 0f, 32f, 32f).apply { gifView = GifView(activity).apply { setMedia(Media("g", Images(Image(gif)))) } }
    }

    @Test
    fun aFailedDoodleStageIsReported() = failedStageIsReported { doodles += DoodleModel(0f, 4f, 80f, 40f, 0f, 40f, 40f, png()) }

    @Test
    fun aFailedTextStageIsReported() = failedStageIsReported { texts += TextModel(0f, 4f, textBitmapFilePath = png()) }
}
