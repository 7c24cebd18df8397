/*
 * Hosts one full-size CropView child for an EditableImage and passes on its styling, listener and
 * view size. Border, corner and overlay styling is read from XML attributes once, at construction.
 * setEditableImage replaces any child with a new CropView built from those values. onSizeChanged
 * then hands each new size to the image before the crop view is set up again from the image's
 * lastSelection. A listener can be set before or after the image, because it is stored and
 * reattached to each new CropView.
 */
package cleveroad.croplayout

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import cleveroad.croplayout.listener.CropChangeListener

@Suppress("unused")
class CropLayout : FrameLayout {
    /**
     * These styling fields are filled only when an attribute set is passed in. Without one they
     * stay 0, so widths are zero and colors are fully transparent.
     */
    private var borderWidth: Float = 0f
    private var cornerWidth: Float = 0f
    private var cornerLength: Float = 0f
    private var borderColor = 0
    private var cornerColor = 0
    private var overlayColor = 0
    /**
     * Keeping the listener here lets one set before any image exists be attached to the CropView
     * created later.
     */
    private var onBoxChangedListener: CropChangeListener? = null
    private var cropView: CropView? = null
    private var editableImage: EditableImage? = null

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attributeSet,
        defStyleAttr,
        0
    )

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attributeSet,
        defStyleAttr,
        defStyleRes
    ) {
        readAttributes(context, attributeSet)
    }

    /**
     * Multiplies dp by the display density and adds 0.5 without truncating, so px(2f) at density 2
     * returns 4.5.
     */
    private fun px(dp: Float): Float = (context?.resources?.displayMetrics?.density ?: 0f) * dp + 0.5f

    private fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.let {
            val typedArray: TypedArray = context.obtainStyledAttributes(it, StyleableAttrs.CROP_LAYOUT)
            borderWidth = typedArray.getDimension(StyleableAttrs.BORDER_WIDTH, px(2f))
            borderColor = typedArray.getColor(StyleableAttrs.BORDER_COLOR, Color.parseColor("#FFFFFF"))
            cornerWidth = typedArray.getDimension(StyleableAttrs.CORNER_WIDTH, px(4f))
            cornerLength = typedArray.getDimension(StyleableAttrs.CORNER_LENGTH, px(30f))
            cornerColor = typedArray.getColor(StyleableAttrs.CORNER_COLOR, Color.parseColor("#FFFFFF"))
            overlayColor = typedArray.getColor(StyleableAttrs.OVERLAY_COLOR, Color.parseColor("#1F000000"))
            typedArray.recycle()
        }
    }

    fun setCropEnabled(enabled: Boolean) {
        cropView?.isEnabled = enabled
    }

    fun setEditableImage(image: EditableImage) {
        editableImage = image
        // Clears the previous crop view so that the new one is the only child, at index 0.
        removeAllViews()
        val cropView = CropView(
            context,
            borderWidth,
            cornerWidth,
            cornerLength,
            borderColor,
            cornerColor,
            overlayColor,
            image
        ).apply {
            onBoxChangedListener?.let {
                setOnBoxChangedListener(it)
            }
        }
        this.cropView = cropView
        cropView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(cropView, 0)
        // Runs setup at once with the current size, because no size change may follow. Before the
        // first layout, width and height are both 0.
        onSizeChanged(width, height, 0, 0)
    }

    fun getCurrentSelection() = cropView?.getCurrentSelection()

    /**
     * Set changes listener.
     *
     * @param listener The change listener to attach to this layout.
     */
    fun setOnBoxChangedListener(listener: CropChangeListener) {
        // The listener is both stored and forwarded, so it reaches the current crop view and any
        // built later.
        this.onBoxChangedListener = listener
        this.cropView?.setOnBoxChangedListener(listener)
    }

    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        // With no image nothing happens. The image gets the new view size first, so its fitted
        // dimensions are current when the crop view restores lastSelection.
        editableImage?.let { image ->
            image.setViewSize(width, height)
            cropView?.setup(image, image.lastSelection, width, height)
        }
        super.onSizeChanged(width, height, oldw, oldh)
    }
}
