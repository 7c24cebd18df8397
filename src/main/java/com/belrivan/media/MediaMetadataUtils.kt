/*
 * Reads a local video's duration, audio presence and dimensions through MediaMetadataRetriever,
 * and returns zero values when reading fails.
 */
package com.belrivan.media

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.belrivan.VApp
import com.belrivan.model.VideoDimensions
import java.io.File

fun getDurationAndHasAudio(path: String?): Pair<Long, Boolean> {
    val retriever = MediaMetadataRetriever()
    return try {
        // A null path makes File throw NullPointerException, which the RuntimeException catch also
        // absorbs.
        retriever.setDataSource(VApp.instance, Uri.fromFile(File(path)))
        // A missing duration parses as 0, while non-numeric text throws and ends in 0L to false.
        val duration = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0")
        // Any non-null value for the audio key counts as having audio.
        val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null
        retriever.release()
        duration to hasAudio
    } catch (e: RuntimeException) {
        e.logDebug()
        0L to false
    }
}

fun getVideoDimensions(path: String?): VideoDimensions {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(VApp.instance, Uri.fromFile(File(path)))
        // An absent key gives null, which Integer.valueOf rejects with NumberFormatException, so
        // the result is VideoDimensions(0, 0, 0).
        val width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        val height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        val rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
        retriever.release()
        VideoDimensions(width, height, rotation)
    } catch (e: RuntimeException) {
        e.logDebug()
        VideoDimensions(0, 0, 0)
    }
}
