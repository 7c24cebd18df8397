/*
 * Maps a crop box kept in image pixels to view pixels for drawing, and maps touches back. The
 * image is fitted into the view and centred, so each conversion multiplies or divides by scale()
 * and adds or subtracts the centring offsets. setup() must give the view size to the image before
 * drawing, since scale and offsets come from its fitted size. Each drag step passes the touch in
 * image pixels to CropBounds.update, then sends the new box to the image and the listener.
 */
package cleveroad.croplayout

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import cleveroad.croplayout.listener.CropChangeListener
import cleveroad.croplayout.model.CropBounds

/**
 * Draws the crop box over the image, fitted and centred in the view, with the overlay colour
 * outside it, a border and corner marks. While enabled, a drag updates the box in image pixels.
 */
@SuppressLint("ViewConstructor")
class CropView(
    context: Context,
    borderWidth: Float,
    cornerWidth: Float,
    private val cornerLength: Float,
    borderColor: Int,
    cornerColor: Int,
    overlayColor: Int,
    private var image: EditableImage
) : View(context) {
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        color = borderColor
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = cornerWidth
        color = cornerColor
    }
    private val overlayPaint = Paint().apply { color = overlayColor }
    private var bounds = CropBounds()
    private var listener: CropChangeListener? = null
    private var lastX = 0f
    private var lastY = 0f

    fun setOnBoxChangedListener(listener: CropChangeListener) {
        this.listener = listener
    }

    fun getCurrentSelection(): CropBounds? = bounds

    fun setup(image: EditableImage, bounds: CropBounds, width: Int, height: Int) {
        this.image = image
        this.bounds = bounds
        // The image needs the view size before its fitted size, and with it the scale and offsets,
        // can be known.
        image.setViewSize(width, height)
        invalidate()
    }

    /** Image pixels per view pixel and the offsets of the fitted image in the view. */
    private fun scale() = image.getFittedSize()[0] / image.originalSize.width.toFloat()

    /**
     * Half the free space goes on each side: a view 1080 wide with a fitted width of 900 gives 90.
     */
    private fun offsetX() = (width - image.getFittedSize()[0]) / 2f

    private fun offsetY() = (height - image.getFittedSize()[1]) / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // scale() is fitted width over original width, in view pixels per image pixel. Example:
        // 540 over 1080 gives 0.5, so image x 200 lands 100 px right of the offset.
        val scale = scale()
        // A zero or negative scale draws nothing.
        if (scale <= 0f) return
        val (ox, oy) = offsetX() to offsetY()
        val (fw, fh) = image.getFittedSize().let { it[0].toFloat() to it[1].toFloat() }
        val l = ox + bounds.getLeft() * scale
        val t = oy + bounds.getTop() * scale
        val r = ox + bounds.getRight() * scale
        val b = oy + bounds.getBottom() * scale
        // Four bands in the overlay colour cover the fitted image outside the box: full-width
        // strips above and below it, and side strips between its top and bottom.
        canvas.drawRect(ox, oy, ox + fw, t, overlayPaint)
        canvas.drawRect(ox, b, ox + fw, oy + fh, overlayPaint)
        canvas.drawRect(ox, t, l, b, overlayPaint)
        canvas.drawRect(r, t, ox + fw, b, overlayPaint)
        canvas.drawRect(l, t, r, b, borderPaint)
        // At each corner two lines run inward: right from the left edge, left from the right edge,
        // down from the top and up from the bottom.
        for ((x, dx) in listOf(l to cornerLength, r to -cornerLength)) {
            for ((y, dy) in listOf(t to cornerLength, b to -cornerLength)) {
                canvas.drawLine(x, y, x + dx, y, cornerPaint)
                canvas.drawLine(x, y, x, y + dy, cornerPaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val scale = scale()
        // When disabled or unscaled the down event is refused, so the rest of that gesture does
        // not arrive.
        if (!isEnabled || scale <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Steps are truncated to whole image pixels. At scale 2 a 1 px step is 0.5 and
                // becomes 0; at scale 0.5 a 3 px step becomes 6.
                val dx = ((event.x - lastX) / scale).toInt()
                val dy = ((event.y - lastY) / scale).toInt()
                bounds.update(
                    ((lastX - offsetX()) / scale).toInt(), ((lastY - offsetY()) / scale).toInt(), dx, dy,
                    0, 0, image.originalSize.width, image.originalSize.height, (cornerLength / scale).toInt()
                )
                // Only the whole image pixels moved are consumed, so slow drags still add up.
                lastX += dx * scale
                lastY += dy * scale
                image.updateSelection(bounds)
                listener?.onCropBoundsChanged(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom())
                invalidate()
            }
        }
        // Every event is consumed while enabled, which keeps the gesture here.
        return true
    }
}
