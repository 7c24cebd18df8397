/*
 * Keeps a rotation angle in degrees, which update() refreshes by storing currentAngle(). While
 * active and visible, each call adds a quarter of the CurveJoint turn angle. While active but
 * hidden, the stored angle is offset by the tracker's angle, converted from radians and signed by
 * hasValidAngle(). When inactive it yields ZERO. Parcelling appends the angle after the superclass
 * state.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable

class AnimatedCurve: Shape {
    private var joint: CurveJoint = CurveJoint()

    private var angle: Float = ZERO

    /**
     * The triangle is read lazily from the current start, end and temp points, so the tracker
     * always sees live positions. The first and third vertices mix start and temp coordinates, and
     * each read of them calls updateTempPoint().
     */
    private var tracker = TriangleProcessor(object: TriangleData{
        override val firstY: Float get() {
            return getStartPosition().y
        }

        override val firstX: Float get() {
            return updateTempPoint().x
        }

        override val secondX: Float get() {
            return getEndPosition().x
        }

        override val secondY: Float get() {
            return getEndPosition().y
        }

        override val thirdY: Float get() {
            return updateTempPoint().y
        }

        override val thirdX: Float get() {
            return getStartPosition().x
        }
    })

    constructor(): super()

    /**
     * Reads the angle after the superclass fields, in the same order writeToParcel() writes them.
     */
    constructor(parcel: Parcel?): super(parcel){
        parcel?.apply{
            angle = readFloat()
        }
    }

    private fun trackedAngle(): Float {
        val sign = when (hasValidAngle()) {
            true -> 1.0
            else -> -1.0
        }

        return ((angle + (sign * Math.toDegrees(tracker.angle()))) % 360).toFloat()
    }

    private fun advanceAngle(): Float{
        // Kotlin's % keeps the dividend's sign, so the angle stays within (-360, 360): 350 + 20
        // gives 10, while -350 - 20 gives -10.
        angle = (angle + joint.computeTurnAngle()) % 360
        return angle
    }



    /**
     * Only the visible branch changes the stored angle directly; the hidden branch just returns a
     * value, which update() then stores.
     */
    fun currentAngle(): Float{
        return if(isActive){
            if(isVisible){
                advanceAngle()
            } else {
                trackedAngle()
            }
        } else {
            ZERO
        }
    }

    override fun resetBounds(x1: Float, y1: Float, x2: Float, y2: Float) {
        joint.resetHandles()
        joint.setEndpoints(x1, y1, x2, y2)
    }

    override fun update() {
        angle = currentAngle()
    }

    /**
     * The new instance builds its own tracker, which reads the new object's copied points rather
     * than this one's.
     */
    fun copy(): AnimatedCurve {
        val instance = AnimatedCurve()
        instance.joint = joint.copy()
        instance.angle = angle
        instance.isActive = isActive
        instance.point.set(point)
        instance.tempPoint.set(tempPoint)
        instance.setRadii(radiusX, radiusY)
        instance.isVisible = isVisible
        instance.getEndPosition().set(getEndPosition())
        instance.getStartPosition().set(getStartPosition())
        return instance
    }

    override fun setBounds(x1: Float, y1: Float, x2: Float, y2: Float) {
        joint.setCurve(x1, y1, x2, y2)
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel?.apply{
            writeFloat(angle)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnimatedCurve> = object : Parcelable.Creator<AnimatedCurve> {
            override fun createFromParcel(parcel: Parcel): AnimatedCurve {
                return AnimatedCurve(parcel)
            }

            override fun newArray(size: Int): Array<AnimatedCurve?> {
                return arrayOfNulls(size)
            }
        }
    }
}
