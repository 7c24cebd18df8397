package com.belrivan.media

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfprobeRetrieverShadow::class])
class MediaEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).inheritIO().start().waitFor())

    /** A 4 s 160x120 h264 clip with a sine tone. */
    private fun clip(): String = File(tmp.root, "clip.mp4").path.also {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=24:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
            "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", it)
    }

    @Test
    fun sampleVoomiesAreExtractedIntoTheVoomieFolder() {
        val context = RuntimeEnvironment.getApplication()
        context.extractAssetVideosAsync()
        val start = System.currentTimeMillis()
        // the copy runs on its own thread: wait until both clips read back as whole videos
        while (runCatching { getVoomieVideos(context).count { it.duration!! >= 4900 } }.getOrNull() != 2 &&
            System.currentTimeMillis() - start < 10_000) Thread.sleep(50)
        val voomies = getVoomieVideos(context)
        assertEquals(listOf("voomie_sample_1.mp4", "voomie_sample_2.mp4"), voomies.map { File(it.path).name }.sorted())
        voomies.forEach { assertEquals(5000.0, it.duration!!.toDouble(), 100.0) }
    }

    @Test
    fun readsMetadataAndAFrameSeries() {
        val path = clip()
        assertEquals(4000.0, path.getVideoDuration().toDouble(), 100.0)
        assertEquals(true, getDurationAndHasVideo(path).second)
        assertEquals(160L, path.getDisplayWidth())
        val frames = getThumbnailSeries(path, 4000, 5).toList().blockingGet()
        assertEquals(listOf(0, 1, 2, 3, 4), frames.map { it.first })
        frames.forEach { assertEquals(160 to 120, it.second.width to it.second.height) }
    }
}
