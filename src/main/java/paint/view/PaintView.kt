/*
 * Lets the user draw or erase by touch on an off-screen bitmap that onDraw copies to the screen.
 * onSizeChanged must run before any touch or draw, since it creates the bitmap and its canvas and
 * pushes the blank base snapshot. Each gesture opens a rectangle list in strokeRects on
 * ACTION_DOWN and pushes a bitmap snapshot onto undoStates when it ends, so the two lists grow in
 * step. Undo and redo move entries between these lists and their paired redo lists, then restore a
 * copy of the snapshot bitmap. cropToStrokes cuts out the area around the rectangles that erasing
 * has left.
 */
package paint.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import paint.view.model.CroppedBitmap
import paint.view.model.PaintViewMode
import paint.view.model.PaintViewState
import paint.view.util.PaintUtils
import paint.state.SerializablePaint

/**
 * This class handles the UI of drawing
 */
class PaintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private lateinit var bitmap: Bitmap
    private lateinit var canvas: Canvas
    private val bitmapPaint = SerializablePaint(Paint.DITHER_FLAG)

    private var penWidth = PaintUtils.dpToPx(context,10f)
    /**
     * Holds the largest pen width set so far. cropToStrokes pads the crop by it so the edges of
     * the widest stroke stay inside.
     */
    private var maxPenWidth = PaintUtils.dpToPx(context, 10f)
    private var eraserWidth = PaintUtils.dpToPx(context, 10f)

    private val strokePaint = SerializablePaint().apply {
        isAntiAlias = true
        isDither = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = penWidth
    }
    /**
     * Holds the stroke in progress. It is reset when the gesture ends, and in erase mode after
     * every point.
     */
    private val path = Path()

    /**
     * One list of hit rectangles per stroke. Erasing removes rectangles; a stroke's list stays, even
     * empty, so the lists keep pairing with the undo states.
     */
    private val strokeRects = arrayListOf<MutableList<Rect>>()
    /**
     * Holds the rectangle lists of undone strokes, kept in step with redoStates so redo can
     * restore both together.
     */
    private val undoneStrokeRects = arrayListOf<MutableList<Rect>>()
    /**
     * Index 0 is the blank base state from onSizeChanged, and the last entry is the current state
     * after a stroke, undo or redo.
     */
    private val undoStates = arrayListOf<PaintViewState>()
    private val redoStates = arrayListOf<PaintViewState>()

    private var penColor = Color.BLACK // Pen color restored when leaving erase mode
    var currentPaintViewState: PaintViewState? = null
        private set

    var paintViewCallback: PaintViewCallback? = null

    var paintViewMode: PaintViewMode = PaintViewMode.DRAW
        set(value) {
            when(value) {
                PaintViewMode.DRAW -> {
                    strokePaint.color = penColor
                    strokePaint.xfermode = null
                    strokePaint.strokeWidth = penWidth
                    invalidate()
                }

                PaintViewMode.ERASE -> {
                    // The pen colour is saved only when entering erase mode, so setting ERASE
                    // again does not overwrite it with TRANSPARENT.
                    if (field != PaintViewMode.ERASE) penColor = strokePaint.color
                    strokePaint.color = Color.TRANSPARENT
                    strokePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    strokePaint.strokeWidth = eraserWidth
                    invalidate()
                }
            }
            // The field is assigned last so the check above still sees the previous mode.
            field = value
        }

    private fun addPoint(x: Float, y: Float) {
        when(paintViewMode) {
            PaintViewMode.DRAW -> {
                path.lineTo(x, y)
                // Each point adds a square reaching penWidth out on every side to the current
                // stroke's list. At (100, 50) with penWidth 10 that is Rect(90, 40, 110, 60).
                strokeRects.lastOrNull()?.add(Rect((x - penWidth).toInt(), (y - penWidth).toInt(), (x + penWidth).toInt(), (y + penWidth).toInt()))
                // The whole path so far is drawn again at each point.
                canvas.drawPath(path, strokePaint)
            }

            PaintViewMode.ERASE -> {
                path.lineTo(x, y)
                val iterator = strokeRects.iterator()

                // Update strokeRects
                while (iterator.hasNext()) {
                    val rectList = iterator.next()
                    // At most one rectangle per stroke is removed per point: the first one that
                    // contains the touch point.
                    val index: Int? = rectList.indexOfFirst {
                        it.contains(x.toInt(), y.toInt())
                    }.takeIf { it != -1 }


                    if (index != null) {
                        rectList.removeAt(index)
                    }

                }
                canvas.drawPath(path, strokePaint)
                // Only the newest segment is drawn, then the path restarts at this point for the
                // next segment.
                path.reset()
                path.moveTo(x, y)
            }
        }
    }

    private fun updateRedoState() {
        if (paintViewCallback != null) {
            // Only transitions are reported: an empty list disables redo and the first entry
            // enables it, while larger sizes call nothing.
            when (redoStates.size) {
                0 -> paintViewCallback!!.onRedoDisabled()
                1 -> paintViewCallback!!.onRedoEnabled()
            }
        }
    }

    private fun updateUndoState() {
        if (paintViewCallback != null){
            // Size 1 means only the base state is left, so undo is disabled; size 2 means the
            // first stroke exists.
            when (undoStates.size) {
                1 -> paintViewCallback!!.onUndoDisabled()
                2 -> paintViewCallback!!.onUndoEnabled()
            }
        }
    }

    private fun snapshot(): PaintViewState {
        val snapshotBitmap = bitmap.copy(bitmap.config, bitmap.isMutable) // Creates bitmap copy rather than using reference
        // In erase mode the recorded colour is TRANSPARENT, since that is the colour of
        // strokePaint then.
        return PaintViewState(snapshotBitmap, strokePaint.color, penWidth, eraserWidth, paintViewMode)
    }

    // Returns a cropped bitmap
    fun cropToStrokes(): CroppedBitmap? {
        val flatStrokeRects = strokeRects.flatten()
        // A size above 1 means at least one stroke has finished. If erasing removed every
        // rectangle, the method returns null.
        if (undoStates.size > 1 && flatStrokeRects.isNotEmpty()) {
            val initialRect = flatStrokeRects.first()
            var minLeft = initialRect.left
            var maxRight = initialRect.right
            var minTop= initialRect.top
            var maxBottom = initialRect.bottom
            flatStrokeRects.forEach {
                if (it.left < minLeft)
                    minLeft = it.left
                if (it.right > maxRight)
                    maxRight = it.right
                if (it.top < minTop)
                    minTop = it.top
                if (it.bottom > maxBottom)
                    maxBottom = it.bottom
            }

            // The box around all rectangles is padded by maxPenWidth and clamped to the view.
            // Rects spanning x 90 to 210 with maxPenWidth 10 in a view 200 wide give minX 80, maxX
            // 200 and a crop 120 wide.
            val newMinLeft = minLeft - maxPenWidth
            val minX = if (newMinLeft >= 0) newMinLeft else 0f
            val newMinTop = minTop - maxPenWidth
            val minY = if (newMinTop >= 0) newMinTop else 0f
            val newMaxRight = maxRight + maxPenWidth
            val maxX = if (newMaxRight <= width) newMaxRight else width.toFloat()
            val newMaxBottom = maxBottom + maxPenWidth
            val maxY = if (newMaxBottom <= height) newMaxBottom else height.toFloat()
            val drawnBitmap = Bitmap.createBitmap(bitmap, minX.toInt(), minY.toInt(), (maxX - minX).toInt(), (maxY - minY).toInt())

            return CroppedBitmap(drawnBitmap, minX, minY)
        }
        return null
    }

    // Doesn't save main bitmap, each PaintViewState save the drawing at each state
    fun redo() {
        if (redoStates.isNotEmpty()) {
            try {
                // Moves the newest undone snapshot and its rectangle list back onto the undo side
                // together.
                this.undoStates.add(redoStates.removeAt(redoStates.size - 1))
                this.strokeRects.add(undoneStrokeRects.removeAt(undoneStrokeRects.size - 1))
                this.currentPaintViewState = undoStates[undoStates.size - 1]
                // Drawing goes onto a copy so later strokes never change the stored snapshot. A
                // new Canvas is needed because the old one targets the replaced bitmap.
                bitmap = currentPaintViewState!!.bitmap.copy(bitmap.config, bitmap.isMutable)
                canvas = Canvas(bitmap)
                invalidate()
            } catch (e: IndexOutOfBoundsException) {
                Log.e(PaintView::class.java.simpleName, "undo", e )
            }
        }
    }

    fun undo() {
        // The blank base state stays, so there is something to undo only above it.
        if (undoStates.size > 1) {
            try {
                // Moves the newest snapshot and its stroke's rectangles to the redo side, then
                // shows the snapshot now on top.
                this.redoStates.add(undoStates.removeAt(undoStates.size - 1))
                this.undoneStrokeRects.add(strokeRects.removeAt(strokeRects.size - 1))
                this.currentPaintViewState = undoStates[undoStates.size - 1]
                bitmap = currentPaintViewState!!.bitmap.copy(bitmap.config, bitmap.isMutable)
                canvas = Canvas(bitmap)
                invalidate()
            } catch (e: IndexOutOfBoundsException) {
                Log.e(PaintView::class.java.simpleName, "undo", e )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        // Button states are refreshed on every draw, and touch, undo and redo all call invalidate.
        updateUndoState()
        updateRedoState()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new blank bitmap replaces any earlier drawing, and its snapshot is pushed as a base
        // state.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        currentPaintViewState = snapshot()
        undoStates.add(currentPaintViewState!!)
        canvas = Canvas(bitmap)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchX = event.x
        val touchY = event.y

        // Erasing is ignored until a stroke exists, yet the event is still consumed.
        if (paintViewMode == PaintViewMode.ERASE && undoStates.size <= 1) {
            invalidate()
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Clear redo states
                if (redoStates.isNotEmpty())
                    redoStates.clear()
                if (undoneStrokeRects.isNotEmpty())
                    undoneStrokeRects.clear()

                path.moveTo(touchX, touchY)
                // A list is added for erase gestures too and stays empty, so strokeRects gains one
                // entry per gesture, just as undoStates does.
                strokeRects.add(arrayListOf())
                addPoint(touchX, touchY)
            }
            MotionEvent.ACTION_MOVE -> addPoint(touchX, touchY)

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Only the end of a gesture pushes a snapshot, so one undo reverts one whole
                // gesture.
                canvas.drawPath(path, strokePaint)
                path.reset()
                currentPaintViewState = snapshot()
                undoStates.add(currentPaintViewState!!)
            }

            else -> return false
        }
        invalidate()
        return true
    }

    fun setEraserWidth(width: Float) {
        eraserWidth = width
        // Outside erase mode the width is only stored, and the ERASE setter applies it later.
        if (paintViewMode == PaintViewMode.ERASE) strokePaint.strokeWidth = width
        invalidate()
    }

    /**
     * Choosing a colour also switches back to draw mode.
     */
    fun setPenColor(@ColorInt color: Int) {
        strokePaint.color = color
        // penColor must be set first, because the DRAW setter restores the stroke colour from it.
        penColor = color
        paintViewMode = PaintViewMode.DRAW
    }

    fun setPenWidth(width: Float) {
        penWidth = width

        // maxPenWidth only grows, so narrowing the pen keeps the crop padding of the widest pen
        // used.
        if (penWidth > maxPenWidth)
            maxPenWidth = penWidth

        strokePaint.strokeWidth = width
        invalidate()
    }

}
