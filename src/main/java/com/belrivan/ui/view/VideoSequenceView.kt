/*
 * Draws a ruler for a video's duration and lets the user drag a selection window across it,
 * reporting the chosen section and preview positions to the host. setVideoDurationMs must run
 * first, because onDraw does nothing while the duration is zero. The first draw with a duration
 * builds the timeline scale and then places the initial selection. Touches go through onTouch:
 * ACTION_DOWN picks the grabbed part (a handle or the whole window), ACTION_MOVE moves it within
 * the bounds, and release reports a preview time. Positions are kept in pixels; getSelectedSection
 * and setSectionRange convert them through the timeline's scale, and changeSpeed rescales the
 * width when the playback speed changes.
 */
package com.belrivan.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.belrivan.media.defaultIntervalMs
import com.belrivan.model.VoomieMakeModel
import com.belrivan.model.VoomieMakeModel.Speed.DOUBLE_NORMAL_SPEED
import com.belrivan.model.VoomieMakeModel.Speed.HALF_NORMAL_SPEED
import com.belrivan.model.VoomieMakeModel.Speed.NORMAL_SPEED
import com.belrivan.util.millisToSeconds
import com.voomie.videolivewallpaper.R
import kotlin.math.abs

class VideoSequenceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs), View.OnTouchListener {

    // Enums and Callbacks
    enum class TouchRegion { LEFT, RIGHT, BOTH }
    enum class SwipeDirection { LEFT_SWIPE, RIGHT_SWIPE }

    /**
     * Hooks for changeSpeed: onSpeedBlocked when the change is refused, onSpeedChanged after the
     * selection width has been rescaled.
     */
    interface Callback {
        fun onSpeedChanged()
        fun onSpeedBlocked()
    }

    // Configuration & metrics
    private val initialDuration: Int = defaultIntervalMs.millisToSeconds().toInt()
    private var handleWidth: Float = 12f
    private var labelOffset: Float = 24f
    private var strokeWidth: Float = 2f
    private var tickLength: Float = 6f
    private var textSize: Float = 30f
    private var baselineY: Float = 50f
    private var tickColor: Int = Color.BLACK
    /**
     * Durations at or below this get the whole timeline selected on the first draw, and longer
     * ones get a centred window this wide. Double speed is refused when the duration is below it.
     */
    private var durationThreshold: Int = initialDuration
    /**
     * Pixel limits for the selection width, recomputed from the timeline scale in ensureTimeline;
     * these defaults apply only until then.
     */
    private var minWidth: Float = 30f
    private var maxWidth: Float = 150f
    private var rectTop: Float = 50f
    private var edgeColor: Int = Color.BLUE
    private var fillColor: Int = Color.BLUE
    private var rectPadding: Float = 10f
    private var minSectionMultiplier: Int = 3
    /**
     * Pixel distance used by updateTouchRegion to decide whether a touch grabs a handle or the
     * whole selection.
     */
    private var snapRange: Int = 40
    /**
     * Pixel x of the left and right handle lines. initPaints resets the start once the handle
     * width from the attributes is known.
     */
    private var selectionStart: Float = getHalfHandleWidth()
    private var selectionEnd: Float = 0f
    /**
     * Range the handles may move in, set once by initBounds.
     */
    private var minBound: Float = 0f
    private var maxBound: Float = 0f
    private var timelineWidth: Float = 0f
    private var videoDuration: Float = 0f
    private var currentTouchX: Float = 0f
    private var previousTouchX: Float = 0f
    private var currentIndex: Int = 0
    private var leftInset: Float = 0f
    private var rightInset: Float = 0f
    private var touchStartOffset: Float = 0f
    /**
     * Null until the first draw with a duration. initBounds uses it as a run-once flag, and the
     * drawing code uses it as the bottom of the handles and the fill.
     */
    private var height: Float? = null
    private val touchSlop: Int = 10
    /**
     * Part being dragged; null outside a gesture.
     */
    private var touchRegion: TouchRegion? = null
    private var previewCount: Int = 1
    private var swipeDirection: SwipeDirection? = null
    private var speed: VoomieMakeModel.Speed = NORMAL_SPEED
    private var timeline: SizeStep? = null
    private var tickPaint: Paint? = null
    private var edgePaint: Paint? = null
    private var fillPaint: Paint? = null
    private var previewIndexCallback: (Int) -> Unit = {}
    private var foundPreviewTimeCallback: (Long) -> Unit = {}
    private var changedCallback: () -> Unit = {}

    init {
        readAttributes(attrs, 0)
    }

    // --- Public API ---

    fun changeSpeed(speed: VoomieMakeModel.Speed, callback: Callback) {
        // Double speed is refused for videos shorter than durationThreshold, and nothing changes
        // in that case.
        if (videoDuration < durationThreshold && speed == DOUBLE_NORMAL_SPEED) {
            callback.onSpeedBlocked()
            return
        }
        // The pair is (ratio, grow). Going from double to half speed divides the selection width
        // by 4, and going from normal to double multiplies it by 2. An unchanged speed keeps the
        // width as it is.
        val factor = when (this.speed to speed) {
            NORMAL_SPEED to DOUBLE_NORMAL_SPEED -> 2 to true
            NORMAL_SPEED to HALF_NORMAL_SPEED -> 2 to false
            DOUBLE_NORMAL_SPEED to NORMAL_SPEED -> 2 to false
            DOUBLE_NORMAL_SPEED to HALF_NORMAL_SPEED -> 4 to false
            HALF_NORMAL_SPEED to NORMAL_SPEED -> 2 to true
            HALF_NORMAL_SPEED to DOUBLE_NORMAL_SPEED -> 4 to true
            else -> 1 to true
        }
        applySpeedFactor(factor)
        // The callback runs after the width has changed but before this.speed holds the new value.
        callback.onSpeedChanged()
        this.speed = speed
        invalidate()
    }

    fun getSelectedSection(): Pair<Float, Float> {
        // Reverses setSectionRange: half a handle is taken off the start and a handle and a half
        // off the end, then each is divided by scale. Without a timeline it returns the whole
        // duration.
        timeline?.let { unit ->
            val half = getHalfHandleWidth()
            var startSec = (selectionStart - half) / unit.scale
            var endSec = (selectionEnd - (handleWidth + half)) / unit.scale
            // Tiny starts snap to 0, and the end is capped at the timeline total.
            if (startSec < 0.02) startSec = 0f
            if (endSec > unit.total) endSec = unit.total
            // A section shorter than minSectionMultiplier times the speed factor is widened by
            // adjustSelectionToMin and then measured again.
            if ((endSec - startSec) < minSectionMultiplier * speed.speedFactor) {
                adjustSelectionToMin()
                return getSelectedSection()
            }
            return startSec to endSec
        }
        return 0f to videoDuration
    }

    fun getStartPositionForRealPreviewing() {
        // Has no effect before the first draw has built the timeline.
        timeline?.let { notifyPreviewTime(it.scale, selectionStart) }
    }

    fun setPreviewIndexCallback(previewCount: Int, onIndexChanged: (Int) -> Unit) {
        this.previewCount = previewCount
        previewIndexCallback = onIndexChanged
    }

    /**
     * Moves the handles only once a timeline exists, which is after the first draw; by then
     * initBounds has run and will not overwrite them. Example: with scale 20 and handleWidth 12,
     * the range 2..5 maps to 46 and 118.
     */
    fun setSectionRange(startSec: Float, endSec: Float) {
        timeline?.let {
            val half = getHalfHandleWidth()
            selectionStart = startSec * it.scale + half
            selectionEnd = endSec * it.scale + (handleWidth + half)
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Nothing is drawn until setVideoDurationMs gives a positive duration.
        if (videoDuration > 0f) {
            // Set before drawContent because ensureTimeline computes the scale from it. initBounds
            // follows drawContent because long videos need that timeline, and the fill is drawn
            // before the edges so the handles sit on top.
            timelineWidth = width - handleWidth * 2
            drawContent(c)
            initBounds()
            drawSelectionFill(c)
            drawEdges(c)
        }
    }

    override fun onTouch(v: View?, ev: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = ev.x
        // Both positions are non-null Floats, so the block always runs.
        letAll(selectionStart, selectionEnd) { start, end ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The region must be known before applyDragDelta, which stores the grab offset
                    // for that region.
                    updateTouchRegion(x, start, end)
                    applyDragDelta(start, x, end)
                    setPreviousTouchX(x)
                }
                MotionEvent.ACTION_MOVE -> {
                    updateSwipeDirection(x)
                    // The preview index is reported before the move is applied, so it reflects the
                    // positions from the previous event.
                    notifyIndexChanged()
                    applyTouchMove(x)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // On release the dragged edge's time is reported and the drag state is
                    // cleared, so the next ACTION_DOWN starts fresh. The changed callback then
                    // fires.
                    notifyPosition()
                    touchRegion = null
                    touchStartOffset = 0f
                    leftInset = 0f
                    rightInset = 0f
                    changedCallback()
                }
            }
        }
        // Runs for every action, including ACTION_DOWN, after the branch above.
        updateTouchX(x)
        invalidate()
        return true
    }

    fun setFoundPreviewTimeCallback(foundTime: (Long) -> Unit) {
        foundPreviewTimeCallback = foundTime
    }

    fun setIsChangedCallback(changedFunction: () -> Unit) {
        changedCallback = changedFunction
    }

    fun setSelectedSection(selectedSection: Pair<Float, Float>) {
        setSectionRange(selectedSection.first, selectedSection.second)
    }

    fun setVideoDurationMs(durationMs: Long) {
        // initPaints also resets selectionStart. initBounds places the selection again only if no
        // draw has set height yet.
        videoDuration = durationMs.millisToSeconds()
        initPaints()
        invalidate()
    }

    private fun readAttributes(attrs: AttributeSet, style: Int) {
        // Each value falls back to its field default when the attribute is missing; the fill
        // colour falls back to the edge colour.
        val array = context.obtainStyledAttributes(attrs, R.styleable.VideoSequenceView, style, 0)
        handleWidth = array.getDimension(R.styleable.VideoSequenceView_sequenceHandleWidth, handleWidth)
        rectPadding = array.getDimension(R.styleable.VideoSequenceView_sequenceRectPadding, rectPadding)
        baselineY = array.getDimension(R.styleable.VideoSequenceView_sequenceBaselineY, baselineY)
        strokeWidth = array.getDimension(R.styleable.VideoSequenceView_sequenceStrokeWidth, strokeWidth)
        tickColor = array.getColor(R.styleable.VideoSequenceView_sequenceTickColor, tickColor)
        labelOffset = array.getDimension(R.styleable.VideoSequenceView_sequenceLabelOffset, labelOffset)
        tickLength = array.getDimension(R.styleable.VideoSequenceView_sequenceTickLength, tickLength)
        textSize = array.getDimension(R.styleable.VideoSequenceView_sequenceTextSize, textSize)
        edgeColor = array.getColor(R.styleable.VideoSequenceView_sequenceEdgeColor, edgeColor)
        fillColor = array.getColor(R.styleable.VideoSequenceView_sequenceFillColor, edgeColor)
        minSectionMultiplier = array.getInt(R.styleable.VideoSequenceView_sequenceMinSectionMultiplier, minSectionMultiplier)
        // Paints are built after the attributes are read, since they copy colours and widths from
        // them.
        initPaints()
        array.recycle()
    }

    /**
     * Also moves the top of the fill to the baseline, puts the left handle back at its leftmost
     * position and registers the view as its own touch listener.
     */
    private fun initPaints() {
        rectTop = baselineY
        selectionStart = getHalfHandleWidth()
        tickPaint = Paint().apply {
            color = tickColor
            strokeWidth = this@VideoSequenceView.strokeWidth
            textSize = this@VideoSequenceView.textSize
        }
        edgePaint = Paint().apply {
            color = edgeColor
            strokeWidth = handleWidth
        }
        fillPaint = Paint().apply {
            color = fillColor
            strokeWidth = handleWidth
        }
        setOnTouchListener(this)
    }

    /**
     * Computed only once. If StepCalculator returns null, it is tried again on the next draw.
     */
    private fun ensureTimeline() {
        if (timeline == null) {
            StepCalculator.compute(videoDuration, timelineWidth)?.let { unit ->
                minWidth = unit.scale * minSectionMultiplier
                maxWidth = unit.scale * initialDuration
                timeline = unit
            }
        }
    }

    /**
     * Runs once, on the first draw with a duration. It sets height in both branches so it is not
     * repeated.
     */
    private fun initBounds() {
        if (height == null) {
            // Short videos: the selection spans the whole width.
            if (videoDuration <= durationThreshold) {
                height = getHeight().toFloat()
                selectionEnd = getWidth() - handleWidth * 0.5f
                minBound = selectionStart
                maxBound = selectionEnd
            } else {
                timeline?.let { unit ->
                    val centre = getWidth() * 0.5f
                    val halfSpan = durationThreshold * 0.5f * unit.scale
                    val offset = halfSpan + handleWidth * 0.5f
                    selectionEnd = centre + offset
                    selectionStart = centre - offset
                    minBound = handleWidth * 0.5f
                    maxBound = getWidth() - handleWidth * 0.5f
                }
            }
            height = getHeight().toFloat()
        }
    }

    private fun drawContent(c: Canvas) {
        ensureTimeline()
        drawBaseLine(c, timelineWidth)
        drawMarks(c)
    }

    private fun drawEdges(c: Canvas) {
        letAll(rectTop, height, selectionStart, selectionEnd) { top, bottom, start, end ->
            edgePaint?.let { p ->
                c.drawLine(start, top, start, bottom, p)
                c.drawLine(end, top, end, bottom, p)
            }
        }
    }

    /**
     * Shades everything outside the selection: from the left edge to the start handle and from the
     * end handle to the right edge, inset vertically by rectPadding.
     */
    private fun drawSelectionFill(c: Canvas) {
        letAll(selectionEnd, height, width.toFloat()) { end, bottom, w ->
            fillPaint?.let { p ->
                c.drawRect(0f, rectTop + rectPadding, selectionStart, bottom - rectPadding, p)
                c.drawRect(end, rectTop + rectPadding, w, bottom - rectPadding, p)
            }
        }
    }

    private fun drawBaseLine(c: Canvas, length: Float) {
        tickPaint?.let {
            c.drawLine(handleWidth, baselineY, handleWidth + length, baselineY, it)
        }
    }

    /**
     * The label value is index times factor. The text ends at x and sits labelOffset plus its own
     * height above the baseline.
     */
    private fun drawLabel(index: Int, unit: SizeStep, c: Canvas, x: Float) {
        val txt = (index * unit.factor).toString()
        val (wTxt, hTxt) = measureText(txt)
        tickPaint?.let {
            c.drawText(txt, x - wTxt, baselineY - labelOffset - hTxt, it)
        }
    }

    /**
     * Draws count minor ticks from x, spacing/count apart, with the first on the major mark
     * itself. For example, count 5 and spacing 100 put ticks at x, x+20, …, x+80.
     */
    private fun drawTicks(c: Canvas, x: Float, count: Int, spacing: Float) {
        var pos = x
        repeat(count) {
            tickPaint?.let {
                c.drawLine(pos, baselineY, pos, baselineY - tickLength, it)
            }
            pos += spacing / count
        }
    }

    /**
     * Major marks start at handleWidth and are offset apart, and each gets a label and factor
     * minor ticks. A null index draws only the mark at 0.
     */
    private fun drawMarks(c: Canvas) {
        timeline?.let { unit ->
            var x = handleWidth
            // An inclusive range, so index + 1 major marks (one per major step) are drawn, starting at 0.
            for (i in 0..(unit.index ?: 0)) {
                tickPaint?.let {
                    c.drawLine(x, baselineY, x, baselineY - labelOffset, it)
                }
                drawLabel(i, unit, c, x)
                drawTicks(c, x, unit.factor, unit.offset)
                x += unit.offset
            }
        }
    }

    /**
     * Runs block only if every argument is non-null; among the callers, only height can be null.
     */
    private inline fun letAll(first: Float?, second: Float?, block: (Float, Float) -> Unit) {
        if (first != null && second != null) block(first, second)
    }

    private inline fun letAll(first: Float?, second: Float?, third: Float?, fourth: Float?, block: (Float, Float, Float, Float) -> Unit) {
        if (first != null && second != null && third != null && fourth != null) block(first, second, third, fourth)
    }

    private inline fun letAll(first: Float?, second: Float?, third: Float?, block: (Float, Float, Float) -> Unit) {
        if (first != null && second != null && third != null) block(first, second, third)
    }

    private fun getHalfHandleWidth(): Float = handleWidth / 2

    /**
     * Example with snapRange 40, start 100, end 300 and bounds 6..500: neither handle is within 40
     * of a bound, so snap stays 40. The span of 200 exceeds 80, so inset is 40. Touches at 260 or
     * further right go RIGHT, touches at 140 or further left go LEFT, and touches in between go
     * BOTH. Narrower selections get no inset, so only touches outside the handles pick one.
     */
    private fun updateTouchRegion(x: Float, start: Float, end: Float) {
        // Near the view's edges the grab area of the handles is doubled
        val snap = if (start - minBound < snapRange || maxBound - end < snapRange) snapRange * 2 else snapRange
        val inset = if (end - start > snap * 2) snap.toFloat() else 0f
        when {
            x >= end - inset -> touchRegion = TouchRegion.RIGHT
            x <= start + inset -> touchRegion = TouchRegion.LEFT
            x in (start + inset)..(end - inset) -> touchRegion = TouchRegion.BOTH
        }
    }

    private fun setPreviousTouchX(x: Float) {
        previousTouchX = x
    }

    /**
     * Only movements beyond touchSlop (10 px) update the reference points. updateSwipeDirection
     * therefore compares against the last point that moved that far.
     */
    private fun updateTouchX(x: Float) {
        if (abs(x - previousTouchX) > touchSlop) {
            currentTouchX = x
            previousTouchX = x
        }
    }

    /**
     * LEFT and RIGHT keep the finger's distance to that handle, so the handle does not jump to the
     * finger. BOTH keeps the finger's distance to each handle, so moveSelection can preserve the
     * width.
     */
    private fun applyDragDelta(start: Float, x: Float, end: Float) {
        when (touchRegion) {
            TouchRegion.LEFT -> touchStartOffset = start - x
            TouchRegion.RIGHT -> touchStartOffset = end - x
            TouchRegion.BOTH -> {
                leftInset = x - selectionStart
                rightInset = selectionEnd - x
            }
            else -> {}
        }
    }

    private fun updateSwipeDirection(x: Float) {
        swipeDirection = if (x > currentTouchX) SwipeDirection.RIGHT_SWIPE else SwipeDirection.LEFT_SWIPE
    }

    /**
     * span is the gap between the handles minus one handle width. Example with handleWidth 12,
     * start 6 and end 118: span is 100, and doubling sets end to 218. With maxBound 200, end
     * becomes 200, start is pushed back to -12 and then clamped to minBound.
     */
    private fun applySpeedFactor(change: Pair<Int, Boolean>) {
        val (factor, inc) = change
        val span = selectionEnd - getHalfHandleWidth() - (selectionStart + getHalfHandleWidth())
        if (inc) selectionEnd = selectionStart + span * factor + handleWidth
        else selectionEnd = selectionStart + span / factor + handleWidth
        if (selectionEnd > maxBound) {
            selectionEnd = maxBound
            selectionStart = maxBound - span * factor - handleWidth
            if (selectionStart < minBound) selectionStart = minBound
        }
    }

    /**
     * Pins the selection to whichever bound it passes and builds the minimum width from there:
     * minWidth times the speed factor, plus a handle width. Otherwise start is moved back from end
     * by that width, and end is recomputed from the new start. Both sides then grow by half a
     * handle.
     */
    private fun adjustSelectionToMin() {
        if (selectionEnd > maxBound) {
            selectionEnd = maxBound
            selectionStart = maxBound - (minWidth + handleWidth / speed.speedFactor) * speed.speedFactor
        } else if (selectionStart < minBound) {
            selectionStart = minBound
            selectionEnd = minBound + (minWidth + handleWidth / speed.speedFactor) * speed.speedFactor
        } else {
            selectionStart = selectionEnd - (minWidth + handleWidth / speed.speedFactor) * speed.speedFactor
            selectionEnd = positionForTime(minWidth)
        }
        selectionStart -= getHalfHandleWidth()
        selectionEnd += getHalfHandleWidth()
    }

    /**
     * Reports the dragged handle. When the whole selection moved, it reports the edge in the swipe
     * direction; otherwise it reports position 0.
     */
    private fun notifyPosition() {
        timeline?.let { unit ->
            val pos = when (touchRegion) {
                TouchRegion.LEFT -> selectionStart
                TouchRegion.RIGHT -> selectionEnd
                else -> when (swipeDirection) {
                    SwipeDirection.LEFT_SWIPE -> selectionStart
                    SwipeDirection.RIGHT_SWIPE -> selectionEnd
                    else -> 0f
                }
            }
            notifyPreviewTime(unit.scale, pos)
        }
    }

    // Converts a pixel position on the timeline into a time in milliseconds
    private fun notifyPreviewTime(scale: Float, position: Float) {
        foundPreviewTimeCallback(((position * 1000 + getHalfHandleWidth()) / scale).toLong())
    }

    private fun notifyIndexChanged() {
        val widthPos = when (touchRegion) {
            TouchRegion.LEFT -> selectionStart
            TouchRegion.RIGHT -> selectionEnd
            else -> when (swipeDirection) {
                SwipeDirection.LEFT_SWIPE -> selectionStart
                SwipeDirection.RIGHT_SWIPE -> selectionEnd
                else -> 0f
            }
        }
        // Splits the timeline width into previewCount equal slots; width 600, 6 previews and a
        // position of 250 give index 2. The callback fires only when the index changes and stays
        // below previewCount.
        val index = (widthPos / (timelineWidth / previewCount)).toInt()
        if (index != currentIndex && index < previewCount) {
            currentIndex = index
            previewIndexCallback(index)
        }
    }

    /**
     * The candidate is the finger plus the grab offset. If that leaves less than the minimum or
     * more than the maximum width before the end handle, the start is placed exactly that width
     * before it. The result is then clamped to minBound.
     */
    private fun moveLeftHandle(x: Float) {
        selectionStart = when {
            isTooClose(x + touchStartOffset, selectionEnd) -> positionForTimeFromEnd(minWidth)
            isTooFar(x + touchStartOffset, selectionEnd) -> positionForTimeFromEnd(maxWidth)
            else -> x + touchStartOffset
        }
        if (selectionStart < minBound) selectionStart = minBound
    }

    /**
     * Equals minWidth × speedFactor + handleWidth; minWidth 60, handleWidth 12 and speedFactor 2
     * give 132 px.
     */
    private fun isTooClose(start: Float, end: Float): Boolean =
        end - start < (minWidth + handleWidth / speed.speedFactor) * speed.speedFactor

    private fun isTooFar(start: Float, end: Float): Boolean =
        end - start > (maxWidth + handleWidth / speed.speedFactor) * speed.speedFactor

    /**
     * Mirror of moveLeftHandle: measured from the start handle and clamped to maxBound.
     */
    private fun moveRightHandle(x: Float) {
        selectionEnd = when {
            isTooClose(selectionStart, x + touchStartOffset) -> positionForTime(minWidth)
            isTooFar(selectionStart, x + touchStartOffset) -> positionForTime(maxWidth)
            else -> x + touchStartOffset
        }
        if (selectionEnd > maxBound) selectionEnd = maxBound
    }

    /**
     * The width leftInset + rightInset stays fixed. At a bound, the whole selection is shifted to
     * touch it rather than shrinking.
     */
    private fun moveSelection(x: Float) {
        val startL = x - leftInset
        val endR = x + rightInset
        when {
            startL < minBound -> {
                selectionStart = minBound
                selectionEnd = minBound + leftInset + rightInset
            }
            endR > maxBound -> {
                selectionEnd = maxBound
                selectionStart = maxBound - rightInset - leftInset
            }
            else -> {
                selectionStart = startL
                selectionEnd = endR
            }
        }
    }

    private fun applyTouchMove(x: Float) {
        when (touchRegion) {
            TouchRegion.LEFT -> moveLeftHandle(x)
            TouchRegion.RIGHT -> moveRightHandle(x)
            TouchRegion.BOTH -> moveSelection(x)
            else -> {}
        }
    }

    /**
     * Pixel x lying time × speedFactor plus one handle width after the start handle.
     * positionForTimeFromEnd measures the same distance back from the end handle.
     */
    private fun positionForTime(time: Float): Float =
        selectionStart + (time + handleWidth / speed.speedFactor) * speed.speedFactor

    private fun positionForTimeFromEnd(time: Float): Float =
        selectionEnd - (time + handleWidth / speed.speedFactor) * speed.speedFactor

    /**
     * Returns 0 to 0 when tickPaint has not been created, since the bounds then stay empty.
     */
    private fun measureText(text: String): Pair<Int, Int> {
        val bounds = Rect()
        tickPaint?.getTextBounds(text, 0, text.length, bounds)
        return bounds.width() to bounds.height()
    }
}
