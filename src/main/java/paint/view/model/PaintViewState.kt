package paint.view.model

import android.graphics.Bitmap

/**
 * One undo/redo step: the drawing as it was, with the pen settings of that moment.
 */
class PaintViewState(
    val bitmap: Bitmap,
    val color: Int,
    val penWidth: Float,
    val eraserWidth: Float,
    val mode: PaintViewMode
)
