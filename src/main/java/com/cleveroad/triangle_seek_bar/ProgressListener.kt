/*
 * Callback that receives the seek bar and its new progress after each touch update.
 */
package com.cleveroad.triangle_seek_bar

interface ProgressListener {

    fun onProgressChanged(triangleSeekBar: TriangleSeekBar, progress: Float)
}
