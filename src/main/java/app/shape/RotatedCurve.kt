/*
 * Shapes a fifth-degree Bezier curve inside a rectangle and measures how far it spills past the
 * edges. setRectangle lays out two anchors and four handles once. updatePadding records each of
 * them as a ratio of the padded rectangle, and applyRectangle maps those ratios onto a new
 * rectangle, so the two must run in that order. measure samples the anchor-and-handle curve, keeps
 * the bounds of its middle stretch and turns them into the four offsets. buildPath separately
 * samples the six points given through the setters into a reused Path.
 */
package app.shape

import android.graphics.Path
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import paint.state.PaintState
import kotlin.math.hypot
import kotlin.math.pow

class RotatedCurve: Parcelable {
    // A Bezier curve through two anchors and four handles, laid out inside a rectangle.

    private var totalLength: Float = ZERO
    /**
     * These are the ends of the middle window used by measure(): half the sampled length minus and
     * plus lengthDelta.
     */
    private var lowerLength: Float = ZERO
    private var upperLength: Float = ZERO
    /**
     * Length summed along the samples during measure()'s second pass and compared against the
     * window.
     */
    private var runningLength: Float = ZERO

    // How far the middle part of the curve reaches past each edge, set by measure()
    var topOffset: Float = ZERO
        private set

    var bottomOffset: Float = ZERO
        private set

    var leftOffset: Float = ZERO
        private set

    var rightOffset: Float = ZERO
        private set

    /**
     * Taken from setRectangle(). measure() and updateOffsets() subtract it from lengthDelta, so a
     * lengthDelta equal to it adds no extension.
     */
    private var baseOffset: Float = ZERO

    private val weights = mutableListOf<Float>()

    /**
     * Anchor positions as fractions of the padded rectangle, written by updatePadding() and read
     * by applyRectangle(); the handles keep theirs in their center field.
     */
    private val leftRatio = PointF()

    private val rightRatio = PointF()

    var leftAnchor: PointF = PointF()
        private set
    var rightAnchor: PointF = PointF()
        private set
    /**
     * Handles keep their position in topLeft, which measure() samples, and their rectangle ratio
     * in center.
     */
    var leftHandle: PaintState = PaintState()
        private set
    var rightHandle: PaintState = PaintState()
        private set
    var leftInner: PaintState = PaintState()
        private set

    var rightInner: PaintState = PaintState()
        private set

    // translate() only moves the curve while this is false, and then sets it back to true.
    var isFresh: Boolean = true

    /**
     * These six points feed only buildPath(); they are independent of the anchors and handles that
     * measure() uses.
     */
    val startPoint: PointF = PointF()
    val firstControl: PointF = PointF()
    private val secondControl: PointF = PointF()
    private val thirdControl: PointF = PointF()
    private val fourthControl: PointF = PointF()
    val endPoint = PointF()

    // Edges of the rectangle taken in setRectangle(), moved along by translate()
    private var topY: Float = ZERO
    private var bottomY: Float = ZERO
    private var leftX: Float = ZERO
    private var rightX: Float = ZERO

    // Padding around the rectangle used when converting points to ratios
    private var padding: Float = ZERO

    // Set once the first rectangle has been taken
    private var initialized: Boolean = false

    // Path built by buildPath()
    private val outline: Path = Path()

    /**
     * Infinity marks that no sample has landed in the window yet. updateOffsets() turns that case
     * into a zero offset and restores these values after each measure.
     */
    private var minX = Float.POSITIVE_INFINITY
    private var maxX = Float.NEGATIVE_INFINITY
    private var minY = Float.POSITIVE_INFINITY
    private var maxY = Float.NEGATIVE_INFINITY

    constructor()

    /**
     * Reads in the same order writeToParcel() writes. Any value that comes back null leaves its
     * default in place, and a null parcel yields a default curve.
     */
    constructor(parcel: Parcel?) {
        parcel?.readParcelable<PointF>(PointF::class.java.classLoader)?.let {
            leftAnchor = it
        }
        parcel?.readParcelable<PointF>(PointF::class.java.classLoader)?.let {
            rightAnchor = it
        }
        parcel?.readParcelable<PaintState>(PaintState::class.java.classLoader)?.let {
            leftHandle = it
        }
        parcel?.readParcelable<PaintState>(PaintState::class.java.classLoader)?.let {
            leftInner = it
        }
        parcel?.readParcelable<PaintState>(PaintState::class.java.classLoader)?.let {
            rightInner = it
        }
        parcel?.readParcelable<PaintState>(PaintState::class.java.classLoader)?.let {
            rightHandle = it
        }
    }

    /**
     * Returns a Float so the binomial ratio below uses float division; any value of 1 or less
     * gives 1, and 5 gives 120.
     */
    private fun factorial(value: Int): Float {
        return if (value > 1) value * factorial(value - 1) else 1.0F
    }

    /**
     * Evaluates the Bezier curve as a Bernstein-weighted sum of the control points at t steps of
     * interval; the default gives about 400 samples. interval must be positive or the loop never
     * ends.
     */
    private fun sampleCurve(controlPoints: List<Array<Float>>, interval: Float = 0.0025f): List<Array<Float>> {
        val steps = ArrayList<Array<Float>>()

        val controlSize = controlPoints.size
        val lastIndex = controlSize - 1

        val start = ZERO
        val end = ONE

        // Bernstein basis polynomial
        fun bernstein(index: Int, lastIndex: Int, t: Double): Double {
            // Binomial coefficient: with lastIndex 5 and index 2 it is 120 / (2 * 6) = 10.
            val forward = factorial(lastIndex) / (factorial(index) * factorial(lastIndex - index))
            val backward = (1 - t).pow(lastIndex - index)
            val power = t.pow(index)
            return forward * power * backward
        }

        var progress = start

        // overshoot by one interval and clamp, so the end point is always sampled
        while (progress < end + interval) {
            // After clamping, the next step reaches end + interval, so t = 1 is sampled once and
            // the last sample equals the last control point.
            if (progress > end) progress = end
            val key = steps.size
            // Each sample starts at (0, 0) and accumulates every control point times its basis
            // weight.
            steps.add(key, arrayOf(ZERO, ZERO))
            for (index in controlPoints.indices) {
                val basis = bernstein(index, lastIndex, progress.toDouble())

                steps[key][0] += (controlPoints[index][0] * basis).toFloat()

                steps[key][1] += (controlPoints[index][1] * basis).toFloat()
            }
            progress += interval
        }

        return steps
    }


    /**
     * Blends as (x + y * multiplier) / (multiplier + 1). Multiplier 1 gives the midpoint, and x
     * 100, y 0 with multiplier 3 gives 25.
     */
    private fun weightedAverage(x: Float, y: Float, multiplier: Int): Float {
        return ((x + (y * multiplier)) / (multiplier + 1))
    }

    /**
     * For a rectangle spanning x 0 to 100, the anchors land at 0 and 100, the inner handles at 50
     * and the outer handles at 25 and 75, all at the middle height.
     */
    private fun initCorners(rotatedRectangle: Quadrilateral, baseOffset: Float) {
        // handles and anchors all start on the vertical middle of the rectangle
        val middleY = weightedAverage(rotatedRectangle.topLeft.y, rotatedRectangle.bottomLeft.y, 1)

        leftHandle.topLeft.set(weightedAverage(rotatedRectangle.topRight.x, rotatedRectangle.topLeft.x, 3), middleY)
        leftInner.topLeft.set(weightedAverage(rotatedRectangle.topLeft.x, rotatedRectangle.topRight.x, 1), middleY)
        rightInner.topLeft.set(weightedAverage(rotatedRectangle.topLeft.x, rotatedRectangle.topRight.x, 1), middleY)
        rightHandle.topLeft.set(weightedAverage(rotatedRectangle.topLeft.x, rotatedRectangle.topRight.x, 3), middleY)

        // here are anchors
        leftAnchor.set(rotatedRectangle.topLeft.x, middleY)
        rightAnchor.set(rotatedRectangle.topRight.x, middleY)

        this.baseOffset = baseOffset

    }

    // just take the ratio then apply it to new rect
    private fun lerpPoint(out: PointF, ratio: PointF, rotatedRectangle: Quadrilateral) {
        // Only topLeft, topRight.x and bottomLeft.y are read, so the rectangle is treated as
        // axis-aligned. Ratio (0.5, 0.25) over x 0 to 200 and y 0 to 80 gives (100, 20).
        out.set(
            rotatedRectangle.topLeft.x + (rotatedRectangle.topRight.x - rotatedRectangle.topLeft.x) * ratio.x,
            rotatedRectangle.topLeft.y + (rotatedRectangle.bottomLeft.y - rotatedRectangle.topLeft.y) * ratio.y
        )
    }

    /**
     * Grows the box of in-window samples; the first point sets all four limits because they start
     * at infinity.
     */
    private fun expandBounds(x: Float, y: Float) {
        if (x < minX) {
            minX = x
        }
        if (x > maxX) {
            maxX = x
        }
        if (y < minY) {
            minY = y
        }
        if (y > maxY) {
            maxY = y
        }
    }

    // Compute the side and top offsets from the collected bounds, then reset the bounds.
    private fun updateOffsets(extraHeight: Float, lengthDelta: Float) {
        // All sides are needed: the curve may stick out on any of them.
        topOffset = when (minY) {
            // topY 100, minY 90 and extraHeight 5 give 100 - 85 = 15. A positive value means the
            // curve plus extraHeight reaches past topY.
            Float.POSITIVE_INFINITY -> ZERO
            else -> topY - (minY - extraHeight)
        }

        bottomOffset = when (maxY) {
            Float.NEGATIVE_INFINITY -> ZERO
            else -> (maxY + extraHeight) - bottomY
        }

        // The side edges move outward by lengthDelta - baseOffset, matching how far measure()
        // pushed the anchors. For example, leftX 0, offset 10, minX -20 and extraHeight 5 give (0
        // - 10) - (-25) = 15.
        val offset = lengthDelta - baseOffset
        
        leftOffset = when (minX) {
            Float.POSITIVE_INFINITY -> ZERO
            else -> (leftX - offset) - (minX - extraHeight)
        }

        rightOffset = when (maxX) {
            Float.NEGATIVE_INFINITY -> ZERO
            else -> (maxX + extraHeight) - (rightX + offset)
        }

        // Reset here so the next measure() collects its bounds from scratch.
        minX = Float.POSITIVE_INFINITY
        maxX = Float.NEGATIVE_INFINITY

        minY = Float.POSITIVE_INFINITY
        maxY = Float.NEGATIVE_INFINITY
    }



    /**
     * Clears both flags on all four handles; the anchors carry no such state.
     */
    fun deactivateHandles() {
        leftHandle.active = false
        leftInner.active = false
        rightInner.active = false
        rightHandle.active = false
        leftHandle.enabled = false
        leftInner.enabled = false
        rightInner.enabled = false
        rightHandle.enabled = false
    }

    fun setFirstControl(x: Float, y: Float) {
        firstControl.set(x, y)

    }

    fun setFourthControl(x: Float, y: Float) {
        fourthControl.set(x, y)

    }

    fun setStartPoint(x: Float, y: Float) {
        startPoint.set(x, y)
    }

    /**
     * Moves the anchors, handle positions and stored edges by (x, y), but not the ratios, padding
     * or buildPath() points. A caller must set isFresh to false before each call for it to act.
     */
    fun translate(x: Float, y: Float) {
        if (!isFresh) {
            leftAnchor.set(leftAnchor.x + x, leftAnchor.y + y)
            rightAnchor.set(rightAnchor.x + x, rightAnchor.y + y)
            leftHandle.topLeft.set(leftHandle.topLeft.x + x, leftHandle.topLeft.y + y)
            leftInner.topLeft.set(leftInner.topLeft.x + x, leftInner.topLeft.y + y)
            rightInner.topLeft.set(rightInner.topLeft.x + x, rightInner.topLeft.y + y)
            rightHandle.topLeft.set(rightHandle.topLeft.x + x, rightHandle.topLeft.y + y)
            leftX += x
            rightX += x
            topY += y
            bottomY += y
            isFresh = !isFresh
        }
    }

    fun setEndPoint(x: Float, y: Float) {
        endPoint.set(x, y)

    }

    fun setSecondControl(x: Float, y: Float) {
        secondControl.set(x, y)

    }

    fun setThirdControl(x: Float, y: Float) {
        thirdControl.set(x, y)

    }


    // Only the first rectangle is taken; later calls are ignored.
    fun setRectangle(rotatedRectangle: Quadrilateral, baseOffset: Float) {
        // The edges kept for updateOffsets() come from this first rectangle and afterwards move
        // only through translate().
        if(!initialized) {
            initCorners(rotatedRectangle, baseOffset)
            topY = rotatedRectangle.topLeft.y
            bottomY = rotatedRectangle.bottomLeft.y
            leftX = rotatedRectangle.bottomLeft.x
            rightX = rotatedRectangle.bottomRight.x
            this.initialized = !initialized
        }
    }

    // Store each point as a ratio of the padded rectangle, using the previous padding.
    fun updatePadding(rotatedRectangle: Quadrilateral, padding: Float){
        // Example with the previous padding at 0: a rectangle spanning x 0 to 100 and y 0 to 50
        // puts an anchor at (0, 25) at ratio (0, 0.5). A zero-width or zero-height padded
        // rectangle gives non-finite ratios.
        val left = rotatedRectangle.topLeft.x - this.padding
        val right = rotatedRectangle.topRight.x + this.padding
        val top = rotatedRectangle.topLeft.y - this.padding
        val bottom = rotatedRectangle.bottomLeft.y + this.padding

        fun toRatio(point: PointF, out: PointF) {
            out.set(
                (point.x - left) / (right - left),
                (point.y - top) / (bottom - top)
            )
        }

        toRatio(leftAnchor, leftRatio)
        toRatio(rightAnchor, rightRatio)
        // Handle ratios overwrite each handle's center field, which applyRectangle() reads back.
        toRatio(leftHandle.topLeft, leftHandle.center)
        toRatio(leftInner.topLeft, leftInner.center)
        toRatio(rightInner.topLeft, rightInner.center)
        toRatio(rightHandle.topLeft, rightHandle.center)

        // Stored only at the end, so this call's padding takes effect on the next call.
        this.padding = padding
    }

    // Samples the curve, collects the bounds of the part within lengthDelta of its middle
    // and turns them into the side and top offsets.
    fun measure(radius: Float, extraHeight: Float, lengthDelta: Float) {

        // The end anchors are pushed outward by radius plus lengthDelta - baseOffset, so the
        // sampled curve runs past the visible anchors.
        val points = listOf(
            arrayOf(leftAnchor.x - radius - (lengthDelta - baseOffset), leftAnchor.y),
            arrayOf(leftHandle.topLeft.x, leftHandle.topLeft.y),
            arrayOf(leftInner.topLeft.x, leftInner.topLeft.y),
            arrayOf(rightInner.topLeft.x, rightInner.topLeft.y),
            arrayOf(rightHandle.topLeft.x, rightHandle.topLeft.y),
            arrayOf(rightAnchor.x + radius + (lengthDelta - baseOffset), rightAnchor.y)
        )

        // Curve length is approximated by summing the straight chords between consecutive samples.
        val steps = sampleCurve(points)

        // get total length so you can adjust the bounds to fit
        for (index in (1 until steps.size)) {
            val dx = steps[index][0] - steps[index - 1][0]
            val dy = steps[index][1] - steps[index - 1][1]
            // simple linear
            val length = hypot(dx, dy)
            totalLength += length.toFloat()
        }

        val middleLength = totalLength / 2f

        // Example: a total of 300 with lengthDelta 50 keeps the samples whose running length lies
        // between 100 and 200.
        lowerLength = middleLength - lengthDelta
        upperLength = middleLength + lengthDelta

        runningLength = 0f

        for (index in (1 until steps.size)) {
            val dx = steps[index][0] - steps[index - 1][0]
            val dy = steps[index][1] - steps[index - 1][1]
            // simple linear
            val length = hypot(dx, dy)
            runningLength += length.toFloat()
            if (lowerLength <= runningLength && runningLength <= upperLength) {
                // inside the middle section, expand the bounds
                expandBounds(steps[index][0], steps[index][1])
            }
        }

        // totalLength is accumulated with +=, so it is zeroed here or the next measure() would add
        // onto this one.
        totalLength = ZERO

        updateOffsets(extraHeight, lengthDelta)
    }

    fun buildPath(): Path {
        // Runs the start point, four controls and end point through the same sampler, giving a
        // fifth-degree curve drawn as line segments.
        val points = listOf(
            arrayOf(
                startPoint.x,
                startPoint.y
            ),
            arrayOf(
                firstControl.x,
                firstControl.y
            ),
            arrayOf(
                secondControl.x,
                secondControl.y
            ),
            arrayOf(
                thirdControl.x,
                thirdControl.y
            ),
            arrayOf(
                fourthControl.x, fourthControl.y
            ),
            arrayOf(
                endPoint.x,
                endPoint.y
            )
        )

        val steps = sampleCurve(points)

        // The same Path object is reset and returned each time, so a caller holding it sees it
        // change on the next call.
        outline.reset()

        // The first sample equals startPoint, so the first lineTo has zero length.
        outline.moveTo(startPoint.x, startPoint.y)

        for (index in 0 until steps.size) {
            outline.lineTo(
                steps[index][0],
                steps[index][1]
            )
        }

        return outline

    }

    /**
     * Copies the measurement state and flags as well as the geometry. Handles are duplicated
     * through PaintState.copy(), and points are set into the new instance's own objects.
     */
    fun copy(): RotatedCurve {
        val instance = RotatedCurve()
        instance.leftAnchor.set(leftAnchor)
        instance.rightAnchor.set(rightAnchor)
        instance.leftHandle = leftHandle.copy()
        instance.leftInner = leftInner.copy()
        instance.rightInner = rightInner.copy()
        instance.rightHandle = rightHandle.copy()
        instance.topOffset = topOffset
        instance.bottomOffset = bottomOffset
        instance.leftOffset = leftOffset
        instance.rightOffset = rightOffset
        instance.baseOffset = baseOffset
        instance.weights.addAll(weights)
        instance.startPoint.set(startPoint)
        instance.endPoint.set(endPoint)
        instance.firstControl.set(firstControl)
        instance.leftRatio.set(leftRatio)
        instance.rightRatio.set(rightRatio)
        instance.totalLength = totalLength
        instance.lowerLength = lowerLength
        instance.upperLength = upperLength
        instance.runningLength = runningLength
        instance.secondControl.set(secondControl)
        instance.thirdControl.set(thirdControl)
        instance.fourthControl.set(fourthControl)
        instance.outline.set(outline)
        instance.minX = minX
        instance.maxX = maxX
        instance.minY = minY
        instance.maxY = maxY
        instance.topY = topY
        instance.bottomY = bottomY
        instance.leftX = leftX
        instance.rightX = rightX
        instance.padding = padding
        instance.initialized = initialized
        instance.isFresh = isFresh

        return instance
    }

    /**
     * Inverse of updatePadding(): ratios are mapped onto the rectangle's own edges, with no
     * padding added. Before any updatePadding() call the anchor ratios are (0, 0), which puts both
     * anchors on topLeft.
     */
    fun applyRectangle(rotatedRectangle: Quadrilateral) {
        lerpPoint(leftAnchor, leftRatio, rotatedRectangle)
        lerpPoint(rightAnchor, rightRatio, rotatedRectangle)
        lerpPoint(leftHandle.topLeft, leftHandle.center, rotatedRectangle)
        lerpPoint(leftInner.topLeft, leftInner.center, rotatedRectangle)
        lerpPoint(rightInner.topLeft, rightInner.center, rotatedRectangle)
        lerpPoint(rightHandle.topLeft, rightHandle.center, rotatedRectangle)
    }

    /**
     * Writes the anchors, then the left handle, left inner, right inner and right handle; the
     * parcel constructor must read in this order. A null parcel writes nothing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.apply {
            writeParcelable(leftAnchor, flags)
            writeParcelable(rightAnchor, flags)
            writeParcelable(leftHandle, flags)
            writeParcelable(leftInner, flags)
            writeParcelable(rightInner, flags)
            writeParcelable(rightHandle, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Platform entry point for unparcelling, delegating to the Parcel constructor.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RotatedCurve> = object : Parcelable.Creator<RotatedCurve> {
            override fun createFromParcel(parcel: Parcel): RotatedCurve {
                return RotatedCurve(parcel)
            }
            override fun newArray(size: Int): Array<RotatedCurve?> {
                return arrayOfNulls(size)
            }
        }
    }
}
