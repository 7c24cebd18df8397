package app.image

import android.graphics.Bitmap
import android.graphics.Matrix

class ImageUtils {

    companion object BitmapRotator {

        fun rotate(
            bitmap: Bitmap, degrees: Float,
            flipVertical: Boolean = false, recycle: Boolean = false
        ): Bitmap {
            val matrix = Matrix()
            // preScale applies the flip before the rotation.
            if (flipVertical) matrix.preScale(1.0f, -1.0f)
            matrix.postRotate(degrees)
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                matrix, true
            )
            // The source is recycled only after the copy is made, and not when the platform hands
            // back the source itself. Callers must not touch the passed bitmap when recycle is true.
            if (recycle && rotatedBitmap !== bitmap) bitmap.recycle()
            return rotatedBitmap
        }
    }
}
