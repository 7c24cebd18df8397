// Stand-in for GPUVideo-android's PlayerScaleType (com.daasuu.gpuv.player), which is not served: how
// GPUPlayerView fits the video (the one value the app uses).
package com.daasuu.gpuv.player

enum class PlayerScaleType {
    RESIZE_FIT_HEIGHT
}
