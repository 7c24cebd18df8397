package com.belrivan.media

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
