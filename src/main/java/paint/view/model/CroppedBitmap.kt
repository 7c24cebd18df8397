package paint.view.model

import android.graphics.Bitmap

/**
 * The strokes cut out of the paint view, with the position of the cut in the view.
 */
class CroppedBitmap(val bitmap: Bitmap, val x: Float, val y: Float)
