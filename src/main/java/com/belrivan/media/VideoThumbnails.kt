/*
 * Grabs video frames with FFmpegMediaMetadataRetriever inside Flowables, either one frame at a
 * given time or an evenly spaced series tagged by position. Each emitter reads the "rotate"
 * metadata and asks for the closest frame, falling back to option 0. It rotates the result, then
 * releases the retriever and completes. The work starts on subscription, and LATEST backpressure
 * keeps only the newest unconsumed item.
 */
package com.belrivan.media

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import app.image.ImageUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import wseemann.media.FFmpegMediaMetadataRetriever
import java.util.concurrent.TimeUnit.MILLISECONDS

inline val maxDurationMs get() = 181_000L
inline val defaultIntervalMs get() = 30_000L

fun getThumbnail(path: String, timeMs: Long): Flowable<Bitmap> =
    Flowable.create({ emitFrame(path, timeMs, it) }, BackpressureStrategy.LATEST)

private fun emitFrame(path: String, timeMs: Long, emitter: FlowableEmitter<Bitmap>) {
    val extractor = FFmpegMediaMetadataRetriever().apply { setDataSource(path) }
    val rotation = extractor.extractMetadata("rotate")?.toInt() ?: 0
    val thumb = extractor.getFrameAtTime(
        MILLISECONDS.toMicros(timeMs),
        FFmpegMediaMetadataRetriever.OPTION_CLOSEST
    ) ?: extractor.getFrameAtTime(MILLISECONDS.toMicros(timeMs), 0)
    thumb?.run { emitter.onNext(ImageUtils.rotate(this, rotation.toFloat())) }
    extractor.release()
    emitter.onComplete()
}

/**
 * With durationMs 30000 and 4 thumbnails the step is 10000, giving 0, 10000, 20000 and 30000. With
 * 10000 and 4 the step is 3333, so the last timestamp is 9999. thumbnailsCount must be at least 2
 * and the step nonzero, or building the list throws.
 */
fun getThumbnailSeries(
    path: String,
    durationMs: Long,
    thumbnailsCount: Int
): Flowable<Pair<Int, Bitmap>> {
    // Evenly spaced timestamps from 0 up to durationMs
    val seriesList = (0L..durationMs step (durationMs / (thumbnailsCount - 1))).toList()
    return Flowable.create(
        { emitThumbnailSeries(path, seriesList, it) },
        BackpressureStrategy.LATEST
    )
}

private fun emitThumbnailSeries(path: String, seriesList: List<Long>, emitter: FlowableEmitter<Pair<Int, Bitmap>>) {
    val extractor = FFmpegMediaMetadataRetriever().apply { setDataSource(path) }
    val rotation = extractor.extractMetadata("rotate")?.toInt() ?: 0
    seriesList.forEachIndexed { i, it ->
        val thumb = extractor.getFrameAtTime(
            MILLISECONDS.toMicros(it),
            FFmpegMediaMetadataRetriever.OPTION_CLOSEST
        ) ?: extractor.getFrameAtTime(MILLISECONDS.toMicros(it), 0)
        // Frames that cannot be read are skipped, so the emitted indices can have gaps.
        thumb?.run {
            emitter.onNext(
                i to ImageUtils.rotate(
                    ThumbnailUtils.extractThumbnail(this, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT),
                    rotation.toFloat()
                )
            )
        }
    }
    extractor.release()
    emitter.onComplete()
}
