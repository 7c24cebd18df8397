package com.belrivan.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import wseemann.media.FFmpegMediaMetadataRetriever

/** Answers Android's MediaMetadataRetriever from real files through the ffprobe stand-in. */
@Implements(MediaMetadataRetriever::class)
class FfprobeRetrieverShadow {
    private val probe = FFmpegMediaMetadataRetriever()

    @Implementation fun setDataSource(path: String) = probe.setDataSource(path)

    @Implementation fun setDataSource(context: Context, uri: Uri) = probe.setDataSource(uri.path)

    @Implementation fun extractMetadata(key: Int): String? = when (key) {
        MediaMetadataRetriever.METADATA_KEY_DURATION -> probe.extractMetadata("duration")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> probe.extractMetadata("video_width")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> probe.extractMetadata("video_height")
        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> probe.extractMetadata("rotate")
        MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> probe.extractMetadata("audio_codec")?.let { "yes" }
        else -> null
    }

    @Implementation fun release() = probe.release()
}
