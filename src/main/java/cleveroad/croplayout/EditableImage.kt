/*
 * Tracks a source image's pixel size, the host view's size and the current crop selection, and
 * scales the image to fit inside the view. setViewSize must be called before getFittedSize gives
 * useful numbers.
 */
package cleveroad.croplayout

import android.util.Size
import cleveroad.croplayout.model.CropBounds

class EditableImage(val originalSize: Size) {
    var selection: CropBounds? = null
        private set
    var lastSelection: CropBounds = CropBounds()
        private set
    var width = 0
        private set
    var height = 0
        private set

    /**
     * A null selection is ignored. lastSelection keeps the given object, while selection gets a
     * clone, or a copy rebuilt from the four edges if cloning throws.
     */
    fun updateSelection(selection: CropBounds?) {
        if (selection != null) {
            lastSelection = selection
            this.selection = try {
                selection.clone()
            } catch (e: CloneNotSupportedException) {
                CropBounds(lastSelection.getLeft(), lastSelection.getTop(), lastSelection.getRight(), lastSelection.getBottom())
            }
        }
    }

    fun setViewSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun getSizeArray() = intArrayOf(originalSize.width, originalSize.height)

    // Original size scaled to fit the view while keeping its aspect ratio
    fun getFittedSize(): IntArray {
        val imgRatio = originalSize.width.toFloat() / originalSize.height.toFloat()

        val expectedRatio = width.toFloat() / height.toFloat()
        // An image wider than the view fills its width. For example, 4000x3000 in a 1080x1920 view
        // gives 1.33 > 0.56, so the result is [1080, 810].
        return if (imgRatio > expectedRatio) {
            intArrayOf(width, (originalSize.height * (width.toFloat() / originalSize.width)).toInt())
        } else {
            intArrayOf(((originalSize.width * (height.toFloat() / originalSize.height)).toInt()), height)
        }
    }

}
