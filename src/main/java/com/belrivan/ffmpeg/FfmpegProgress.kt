/*
 * Runs an FFmpeg command on a new thread and streams its progress as percentages in a Flowable of
 * Long, taken from each statistics callback's time against the expected output length. execute
 * clears the shared cancelled flag and hands the work to executeWithProgress. That method
 * registers the callback, blocks in FFmpeg.execute, then either errors on a nonzero return code or
 * completes. cancel sets the flag, so later callbacks also stop FFmpeg.
 */
package com.belrivan.ffmpeg

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.Statistics
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

object FfmpegProgress {

    @Volatile
    private var cancelled = false

    private fun executeWithProgress(command: Array<String>, realLength: Long, emitter: FlowableEmitter<Long>) {
        var perc = 0L
        Config.enableStatisticsCallback { statistics ->
            perc = reportProgress(perc, realLength, emitter, statistics)
        }
        val rc = FFmpeg.execute(command)
        Config.resetStatistics()
        if (rc != 0) {
            emitter.tryOnError(RuntimeException("FFmpeg failed with return code $rc"))
            return
        }

        // Makes sure subscribers see 100 before completion, even if the last callback fell short
        // of it.
        if (perc != 100L) emitter.onNext(100L)
        emitter.onComplete()
    }

    private fun reportProgress(
        perc: Long,
        realLength: Long,
        emitter: FlowableEmitter<Long>,
        statistics: Statistics
    ): Long {
        if (cancelled) {
            FFmpeg.cancel()
            return perc
        } else {
            val progress = calculateProgress(
                statistics.time.toLong(),
                realLength
            )
            emitter.onNext(progress)
            return progress
        }
    }

    fun cancel() {
        cancelled = true
        FFmpeg.cancel()
        Config.resetStatistics()
    }

    fun execute(command: Array<String>, length: Long, factor: Float): Flowable<Long> {
        cancelled = false
        // Expected output length, e.g. a length of 10000 with a factor of 0.5 gives 5000.
        val realLength = (length * factor).toLong()
        return Flowable.create(
            { e: FlowableEmitter<Long> -> executeWithProgress(command, realLength, e) },
            BackpressureStrategy.BUFFER
        ).subscribeOn(Schedulers.newThread())
    }

    fun hasReceivedStatistics(): Flowable<Boolean> {
        return Flowable.just(Config.getLastReceivedStatistics().time != 0)
    }

    private fun calculateProgress(progressTime: Long, totalLength: Long): Long {
        // A time of 2500 out of 5000 gives 50; any value past 100 is capped at 100.
        val progress = ((progressTime.toFloat() / totalLength) * 100.0).toLong()
        return if (progress > 100) 100 else progress
    }
}
