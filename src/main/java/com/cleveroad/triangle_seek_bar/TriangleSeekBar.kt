/*
 * Draws a seek bar shaped as a wedge that rises from height minSize at the left to maxSize at the
 * right, filled up to a round thumb. Progress is the wedge height at the thumb, in pixels, mapped
 * linearly from the thumb's x position across the view width. Touches move the thumb, recompute
 * progress, rebuild the fill path and notify progressListener, and the progress setter runs the
 * same mapping in reverse. onLayout rebuilds the background path and reapplies progress once the
 * width is known.
 */
package com.cleveroad.triangle_seek_bar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.voomie.videolivewallpaper.R

class TriangleSeekBar @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), View.OnTouchListener {

    private var thumbX: Float = 0f
    private val backgroundPaint: Paint
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint: Paint

    private val backgroundPath: Path
    private val fillPath: Path

    private var leftInset: Float = 0f
    private var rightInset: Float = 0f

    var progressListener: ProgressListener? = null

    /**
     * Wedge height at the thumb, in pixels, between minSize and maxSize.
     */
    private var progressValue: Float = 0f

    var progress: Float
        get() = progressValue
        set(value) {
            progressValue = value
            // This is the inverse of updateProgress, so progress 11.5 at width 130 with sizes 5
            // and 18 gives thumbX 65.
            val pixelRelation = (maxSize - minSize) / width
            thumbX = (progress - minSize) / pixelRelation

            fillPath.reset()
            updateFillPath()
        }

    /**
     * Min size of triangle. Default is 5dp.
     */
    @get:Suppress("unused")
    var minSize: Float = dpToPx(5F)
        private set(value) {
            field = value
            invalidate()
        }

    /**
     * Max size of triangle. Default is 18dp.
     */
    @get:Suppress("unused")
    var maxSize: Float = dpToPx(18F)
        private set(value) {
            field = value
            invalidate()
        }

    init {
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        backgroundPaint.pathEffect = CornerPathEffect(10F)
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.pathEffect = CornerPathEffect(10F)

        backgroundPath = Path()
        fillPath = Path()

        // The insets keep the wedge's end edges inside the view, and they are computed again at
        // the end of init once the attribute sizes have been read.
        leftInset = minSize / 2
        rightInset = maxSize / 2
        setOnTouchListener(this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleSeekBar)
        backgroundPaint.color = typedArray.getColor(R.styleable.TriangleSeekBar_backgroundColor, Color.RED)
        thumbPaint.color = typedArray.getColor(R.styleable.TriangleSeekBar_thumbColor, Color.BLUE)
        fillPaint.color = typedArray.getColor(R.styleable.TriangleSeekBar_fillColor, Color.GREEN)
        minSize = typedArray.getDimension(R.styleable.TriangleSeekBar_minSize, minSize)
        maxSize = typedArray.getDimension(R.styleable.TriangleSeekBar_maxSize, maxSize)
        progressValue = typedArray.getFloat(R.styleable.TriangleSeekBar_progress, dpToPx(10F))

        typedArray.recycle()

        leftInset = minSize / 2
        rightInset = maxSize / 2
    }

    private fun updateProgress(touchX: Float) {
        fillPath.reset()

        thumbX = touchX

        val pixelRelation = (maxSize - minSize) / width
        // A touch at 65 with width 130 and sizes 5 and 18 gives pixelRelation 0.1 and progress 5 +
        // 6.5 = 11.5.
        progressValue = minSize + thumbX * pixelRelation

        updateFillPath()
        progressListener?.onProgressChanged(this, this.progress)
    }

    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    private fun updateFillPath() {
        // Y grows downward, so maxSize is the baseline and the top edge climbs from height minSize
        // at x 0 to height progress at thumbX.
        fillPath.moveTo(0f, maxSize - minSize)
        fillPath.lineTo(thumbX, maxSize - progress)
        fillPath.lineTo(thumbX, maxSize)
        fillPath.lineTo(0f, maxSize)
        fillPath.lineTo(0f, maxSize - minSize)
        // Retracing the first edge turns the start point into a joint, so CornerPathEffect rounds
        // that corner too.
        fillPath.lineTo(thumbX, maxSize - progress)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawPath(backgroundPath, backgroundPaint)
        canvas.drawPath(fillPath, fillPaint)

        // The thumb's diameter equals progress, so the circle spans from the wedge's top at thumbX
        // down to the baseline.
        val radius = (progress / 2)
        canvas.drawCircle(thumbX, maxSize - progress + radius, radius, thumbPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        backgroundPath.reset()
        backgroundPath.moveTo(leftInset, maxSize - minSize)
        backgroundPath.lineTo(width - rightInset, 0f)
        backgroundPath.lineTo(width - rightInset, maxSize)
        backgroundPath.lineTo(leftInset, maxSize)
        backgroundPath.lineTo(leftInset, maxSize - minSize)
        backgroundPath.lineTo(width - rightInset, 0f)

        // Reassigning recomputes thumbX and the fill path against the width that is now known.
        progress = progress
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // ACTION_DOWN alone does not move the thumb, and touches outside the insets are ignored.
        if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE)
                && event.x >= leftInset && event.x <= width - rightInset)
            updateProgress(event.x)

        invalidate()

        // Returning true consumes the gesture, so later MOVE and UP events keep arriving.
        return true
    }
}
