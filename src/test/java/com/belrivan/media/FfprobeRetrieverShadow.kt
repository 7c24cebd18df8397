/*
 * Replaces MediaMetadataRetriever under Robolectric with an FFmpegMediaMetadataRetriever that
 * reads real media files. Each shadow instance owns one probe. The setDataSource overloads point
 * the probe at a path, extractMetadata maps Android key constants onto the probe's string keys,
 * and frame calls pass straight through. Tests turn it on with @Config(shadows) and can pause path
 * probes through beforeProbe.
 */
package com.belrivan.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import wseemann.media.FFmpegMediaMetadataRetriever
import java.io.FileDescriptor

/** Answers Android's MediaMetadataRetriever from real files through the ffprobe stand-in. */
@Implements(MediaMetadataRetriever::class)
class FfprobeRetrieverShadow {
    /**
     * One probe for each shadowed retriever; release frees it.
     */
    private val probe = FFmpegMediaMetadataRetriever()

    /**
     * Only this path overload calls beforeProbe, so a test's hook never sees URI or descriptor
     * sources.
     */
    @Implementation fun setDataSource(path: String) { beforeProbe(path); probe.setDataSource(path) }

    /**
     * Only the URI's path part is used, so this serves file URIs and ignores the context.
     */
    @Implementation fun setDataSource(context: Context, uri: Uri) = probe.setDataSource(uri.path)

    @Implementation fun extractMetadata(key: Int): String? = when (key) {
        MediaMetadataRetriever.METADATA_KEY_DURATION -> probe.extractMetadata("duration")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> probe.extractMetadata("video_width")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> probe.extractMetadata("video_height")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> probe.extractMetadata("rotate")
        // Any audio codec name counts as having audio; a clip with no audio track gives null.
        MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> probe.extractMetadata("audio_codec")?.let { "yes" }
        else -> null
    }

    /** Glide hands the opened file in: ffmpeg reads it through this process's descriptor link. */
    @Implementation fun setDataSource(fd: FileDescriptor) = probe.setDataSource(
        "/proc/${ProcessHandle.current().pid()}/fd/" + FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd))

    /**
     * Offset and length are ignored, so the whole file behind the descriptor is read.
     */
    @Implementation fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) = setDataSource(fd)

    @Implementation fun getFrameAtTime(): Bitmap? = probe.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST)

    /**
     * Negative times are raised to 0, so -1 reads the first frame.
     */
    @Implementation fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = probe.getFrameAtTime(maxOf(timeUs, 0), option)

    /**
     * Scales the decoded frame to exactly width by height without keeping the aspect ratio;
     * returns null if no frame decodes.
     */
    @Implementation fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        getFrameAtTime(timeUs, option)?.let { Bitmap.createScaledBitmap(it, width, height, true) }

    @Implementation fun release() = probe.release()

    /**
     * The hook is static so a test can set it before the activity creates its retrievers; it stays
     * set until a test puts back the no-op default.
     */
    companion object {
        /** Runs before a path is probed: a test can hold a probe back with it. */
        @JvmStatic var beforeProbe: (String) -> Unit = {}
    }
}
