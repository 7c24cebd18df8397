/*
 * Runs real ffmpeg jobs through FfmpegProgress and watches them with RxJava test observers. The
 * first job runs long enough to be cancelled once statistics arrive. The second names a missing
 * input, so it fails on its own. Both jobs must end in a RuntimeException.
 */
package com.belrivan.ffmpeg

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class FfmpegProgressTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun cancelStopsTheRunningJobAndFailuresEndInAnError() {
        // -re reads the 30 s source in real time, so the job runs until cancelled
        val out = File(tmp.root, "slow.mp4")
        val job = FfmpegProgress.execute(
            arrayOf("-re", "-f", "lavfi", "-i", "testsrc=size=160x120:duration=30", out.path), 30_000, 1f
        ).test()
        val start = System.currentTimeMillis()
        // Polls the shared statistics flag every 50 ms for up to 10 real seconds, so cancel is
        // called only on a job that has really started.
        while (!FfmpegProgress.hasReceivedStatistics().blockingFirst()) {
            assertTrue(System.currentTimeMillis() - start < 10_000)
            Thread.sleep(50)
        }
        FfmpegProgress.cancel()
        // The await bounds how long the cancel may take; 100 is the progress of a finished job, so
        // it must not appear.
        assertTrue(job.await(10, SECONDS))
        job.assertError(RuntimeException::class.java)
        assertFalse(job.values().contains(100L))
        // The flag has to read false again after the cancel, or the next job would look started at
        // once.
        assertFalse(FfmpegProgress.hasReceivedStatistics().blockingFirst())

        // none.mp4 is never created in the temporary folder, so ffmpeg fails before it emits any
        // progress.
        val failed = FfmpegProgress.execute(arrayOf("-i", File(tmp.root, "none.mp4").path, out.path), 1000, 1f).test()
        assertTrue(failed.await(10, SECONDS))
        failed.assertNoValues().assertError(RuntimeException::class.java)
    }
}
