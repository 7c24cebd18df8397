/*
 * Draws one word from TextSettings at a centre stored as fractions of the view size, turned by
 * angle and scaled by the sticker's textScale. contains() undoes those same steps, so hit tests
 * match the drawing. The tracker turns touches into a TouchAction: one finger past the touch slop
 * moves the centre, and two fingers feed TextSticker and AnimatedCurve for scale and angle. The
 * action at finger-up goes to the ShapeListener. render() reuses the same drawing path on a bitmap
 * sized to the video frame.
 */
package app.shape

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import paint.state.SerializablePaint
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The on-screen text overlay: one word drawn with its TextSettings over the whole frame. While a
 * ShapeListener is set the word can be dragged, pinched larger (TextSticker) and turned
 * (AnimatedCurve) with two fingers; a tap on it reports EDIT_TEXT. The centre is kept as a share of
 * the view size, so the word keeps its place in any container and in render().
 */
class Style(context: Context) : View(context) {

    val settings = TextSettings()

    var shapeListener: ShapeListener? = null

    private val paint = SerializablePaint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = spToPixels(context, TEXT_SIZE_SP)
    }

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3f
        // Dashes of 30 px with 10 px gaps for the selection frame.
        pathEffect = DashPathEffect(floatArrayOf(30f, 10f), ZERO)
    }

    private var sticker = TextSticker()

    private var curve = AnimatedCurve()

    private val frame = Quadrilateral()

    /**
     * 0.5, 0.5 is the middle of the view at any size.
     */
    private var centerX = 0.5f

    private var centerY = 0.5f

    /**
     * Degrees, applied by Canvas.rotate in drawWord and undone in contains().
     */
    private var angle = ZERO

    private var action = TouchAction.NO_ACTION

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val tracker = object : GestureTracker() {
        private var previousX = ZERO
        private var previousY = ZERO
        private var downX = ZERO
        private var downY = ZERO

        override fun handleEvent(motionEvent: MotionEvent): Boolean {
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A first touch off the word returns false before any state changes, and
                    // previousX/Y are left as they were.
                    if (!contains(lastX, lastY)) return false
                    action = TouchAction.NO_ACTION
                    downX = lastX
                    downY = lastY
                }
                // Only the second finger starts a pinch; a third pointer leaves the state as it
                // is.
                MotionEvent.ACTION_POINTER_DOWN -> if (motionEvent.pointerCount == 2) {
                    action = TouchAction.SCALE_ROTATE
                    sticker.isVisible = true
                    curve.isActive = true
                    curve.isVisible = true
                    sticker.setBounds(lastX, lastY, motionEvent.getX(1), motionEvent.getY(1))
                    curve.setBounds(lastX, lastY, motionEvent.getX(1), motionEvent.getY(1))
                }
                // During a pinch both fingers set the scale and the angle, and the centre does not
                // move.
                MotionEvent.ACTION_MOVE -> if (action == TouchAction.SCALE_ROTATE) {
                    if (motionEvent.pointerCount > 1) {
                        sticker.resetBounds(lastX, lastY, motionEvent.getX(1), motionEvent.getY(1))
                        sticker.updateOffset(width.toFloat())
                        sticker.updateTextScale(settings, sticker.applyOffset(baseFrame(Quadrilateral())))
                        curve.resetBounds(lastX, lastY, motionEvent.getX(1), motionEvent.getY(1))
                        angle = curve.currentAngle()
                    }
                } else if (action == TouchAction.DRAG ||
                    abs(lastX - downX) > touchSlop || abs(lastY - downY) > touchSlop
                ) {
                    // A drag begins once the finger is more than touchSlop from the down point on
                    // either axis. Movement before that is not applied, because previousX/Y follow
                    // every event. Example: with width 1000, a 50 px step moves centerX by 0.05.
                    action = TouchAction.DRAG
                    centerX += (lastX - previousX) / width
                    centerY += (lastY - previousY) / height
                }
                MotionEvent.ACTION_POINTER_UP -> if (action == TouchAction.SCALE_ROTATE) {
                    // The pinch ends when one of its two fingers lifts. The remaining finger turns
                    // it into a DRAG only once it is past the slop from the first down point.
                    action = TouchAction.MULTI_TOUCH
                }
                MotionEvent.ACTION_UP -> {
                    // A gesture with no move is a tap and reports EDIT_TEXT. A pinch arrives here
                    // as MULTI_TOUCH or DRAG, since its second finger always lifts first.
                    val done = if (action == TouchAction.NO_ACTION) TouchAction.EDIT_TEXT else action
                    action = TouchAction.NO_ACTION
                    shapeListener?.onChange(ShapeEvent(this@Style, done))
                }
            }
            // Updated after every handled event, so each MOVE applies only its own step.
            previousX = lastX
            previousY = lastY
            invalidate()
            return true
        }
    }

    fun setText(text: String) {
        settings.setText(text)
        measure()
    }

    fun setTextColor(color: Int) {
        settings.setColor(color)
        invalidate()
    }

    fun setTypeface(typeface: Typeface) {
        settings.setTypeface(typeface)
        measure()
    }

    /**
     * The typeface goes on the paint first, because the measured width, ascent and descent depend
     * on it. Example: ascent -30 and descent 8 give a half height of 19.
     */
    private fun measure() {
        paint.typeface = settings.typeface
        settings.measureText(paint)
        settings.setHalfHeight((paint.descent() - paint.ascent()) / 2)
        invalidate()
    }

    /** A new overlay with the same word, font, colour, place, size and turn (a view has one parent). */
    fun copy(): Style = Style(context).also {
        // The text is set without measuring; setTypeface below then measures with this text and
        // font.
        it.settings.setText(settings.text)
        it.setTextColor(settings.color)
        it.setTypeface(settings.typeface)
        it.sticker = sticker.copy()
        it.curve = curve.copy()
        it.centerX = centerX
        it.centerY = centerY
        it.angle = angle
    }

    /** The text box padded by half its height, centred on (0, 0). */
    private fun baseFrame(rectangle: Quadrilateral): Quadrilateral {
        // Example: halfWidth 100 and halfHeight 20 give a box from (-120, -40) to (120, 40).
        val halfWidth = settings.halfWidth + settings.halfHeight
        val halfHeight = settings.halfHeight * 2
        rectangle.setPoints(-halfWidth, -halfHeight, halfWidth, halfHeight)
        return rectangle
    }

    /** Whether the view point (x, y) falls on the word, after undoing its turn and scale. */
    fun contains(x: Float, y: Float): Boolean {
        // The point is moved to the word's centre, turned back by -angle and divided by textScale.
        // These are drawWord's translate, rotate and scale in reverse.
        val radians = Math.toRadians(-angle.toDouble())
        val dx = x - centerX * width
        val dy = y - centerY * height
        val localX = (dx * cos(radians) - dy * sin(radians)).toFloat() / sticker.textScale
        val localY = (dx * sin(radians) + dy * cos(radians)).toFloat() / sticker.textScale
        return baseFrame(frame).containsPoint(localX, localY)
    }

    private fun drawWord(canvas: Canvas, width: Float, height: Float, scale: Float, withFrame: Boolean) {
        canvas.save()
        canvas.translate(centerX * width, centerY * height)
        canvas.rotate(angle)
        canvas.scale(sticker.textScale * scale, sticker.textScale * scale)
        paint.color = settings.color
        paint.typeface = settings.typeface
        // A baseline at -(ascent + descent) / 2 centres the glyphs on y = 0. With ascent -30 and
        // descent 8 it is 11, so the text spans -19 to 19.
        canvas.drawText(settings.text, ZERO, -(paint.ascent() + paint.descent()) / 2, paint)
        if (withFrame) {
            baseFrame(frame).apply {
                canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, framePaint)
            }
        }
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        // The dashed frame shows only on the selected word, and only while a listener is set.
        drawWord(canvas, width.toFloat(), height.toFloat(), ONE, isSelected && shapeListener != null)
    }

    /**
     * Without a listener, or while disabled, the view takes no touches.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        shapeListener != null && isEnabled && tracker.onTouchEvent(event)

    /**
     * Draws the word alone on a transparent frameWidth x frameHeight PNG, placed and sized as on
     * screen (this view standing for the whole frame), for FFmpeg to lay over the video.
     */
    fun render(file: File, frameWidth: Int, frameHeight: Int): File {
        val bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        // A single factor taken from the widths scales the word, so its shape is kept, while its
        // place uses each axis. Example: a view 540 wide and a frame 1080 wide give scale 2.
        // Before layout (width 0) the scale is 1.
        val scale = if (width > 0) frameWidth / width.toFloat() else ONE
        drawWord(Canvas(bitmap), frameWidth.toFloat(), frameHeight.toFloat(), scale, false)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The bitmap is freed once written; the returned file holds the image.
        bitmap.recycle()
        return file
    }

    companion object {
        private const val TEXT_SIZE_SP = 32f
    }
}
