/*
 * An abstract shape that adds an anchor point, active and visible flags and two radii to the start
 * and end positions it inherits from PointPair. Subclasses supply update, setBounds and
 * resetBounds. initialize and resetToOrigin drive the inherited positions, and the parcel code
 * saves this class's fields after the superclass's.
 */
package app.shape

import android.graphics.PointF
import android.os.Parcel

abstract class Shape : PointPair {
    var isActive: Boolean = false
    var isVisible: Boolean = false
    protected var point: PointF = PointF()
    /**
     * A reused buffer: updateTempPoint overwrites this same instance and returns it on each call.
     */
    protected val tempPoint: PointF = PointF()
    protected var radiusX: Float = 0f
    protected var radiusY: Float = 0f

    val pointX: Float
        get() = point.x

    val pointY: Float
        get() = point.y

    constructor() {
    }

    protected constructor(parcel: Parcel?) : super(parcel) {
        parcel?.apply {
            // The reads must follow writeToParcel's order, and a missing point becomes (0, 0).
            point = readParcelable(PointF::class.java.classLoader) ?: PointF()
            isActive = readInt() == 1
            radiusX = readFloat()
            radiusY = readFloat()
        }
    }

    fun getX(): Float = point.x

    fun getY(): Float = point.y

    private fun computeAngle(): Float = VectorMath.crossAtCenter(
        getStartPosition(),
        getEndPosition(),
        updateTempPoint()
    )

    /**
     * True when the crossAtCenter result for start, end and the current point is zero or positive.
     */
    fun hasValidAngle(): Boolean {
        return computeAngle() >= 0.0f
    }

    /**
     * Start and end both begin at the start coordinates.
     */
    open fun initialize(pointX: Float, pointY: Float, startX: Float, startY: Float) {
        setPointXY(pointX, pointY)
        setStartPosition(startX, startY)
        setEndPosition(startX, startY)
        isActive = true
    }

    fun setPointXY(x: Float, y: Float) {
        point.set(x, y)
    }

    fun resetToOrigin() {
        update()
        val end = getEndPosition()
        setStartPosition(end.x, end.y)
    }

    fun updateTempPoint(): PointF {
        tempPoint.set(getX(), getY())
        return tempPoint
    }

    fun setRadii(rx: Float, ry: Float) {
        radiusX = rx
        radiusY = ry
    }

    abstract fun update()

    abstract fun setBounds(startX: Float, startY: Float, endX: Float, endY: Float)

    abstract fun resetBounds(startX: Float, startY: Float, endX: Float, endY: Float)

    /**
     * isVisible is not written, so a shape rebuilt from a parcel has isVisible false.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        super.writeToParcel(dest, flags)
        dest?.apply {
            writeParcelable(point, flags)
            writeInt(if (isActive) 1 else 0)
            writeFloat(radiusX)
            writeFloat(radiusY)
        }
    }
}
