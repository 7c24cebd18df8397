// Stand-in for GPUVideo-android's GPUPlayerView (com.daasuu.gpuv.player), which is not served: a plain
// SurfaceView that shows the ExoPlayer's frames unfiltered (the GL filter is only kept) and sizes
// itself to the video by its PlayerScaleType.
package com.daasuu.gpuv.player

import android.content.Context
import android.view.SurfaceView
import com.daasuu.gpuv.egl.filter.GlFilter
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoSize

class GPUPlayerView(context: Context) : SurfaceView(context), Player.Listener {

    private var exoPlayer: SimpleExoPlayer? = null
    private var scaleType = PlayerScaleType.RESIZE_FIT_HEIGHT
    private var aspect = 0f
    var glFilter: GlFilter? = null
        private set

    fun setSimpleExoPlayer(player: SimpleExoPlayer?): GPUPlayerView {
        this.exoPlayer?.removeListener(this)
        this.exoPlayer = player
        exoPlayer?.addListener(this)
        return this
    }

    /**
     * Only stored: frames reach the surface unfiltered, unlike GPUVideo-android, which draws them
     * through the filter with OpenGL.
     */
    fun setGlFilter(filter: GlFilter?) {
        glFilter = filter
    }

    fun setPlayerScaleType(scaleType: PlayerScaleType) {
        this.scaleType = scaleType
        requestLayout()
    }

    fun onResume() {
        exoPlayer?.setVideoSurfaceView(this)
    }

    fun onPause() {
        exoPlayer?.clearVideoSurfaceView(this)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.height > 0) aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspect > 0f && scaleType == PlayerScaleType.RESIZE_FIT_HEIGHT) {
            setMeasuredDimension((measuredHeight * aspect).toInt(), measuredHeight)
        }
    }
}
