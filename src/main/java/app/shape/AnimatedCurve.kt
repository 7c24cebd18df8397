package app.shape

import android.os.Parcel
import android.os.Parcelable

class AnimatedCurve: Shape {
    private var joint: CurveJoint = CurveJoint()

    private var angle: Float = ZERO

    private var tracker = TriangleProcessor(object: TriangleData{
        override fun firstY(): Float {
            return cornerA().y
        }

        override fun firstX(): Float {
            return updateTempPoint().x
        }

        override fun secondX(): Float {
            return cornerB().x
        }

        override fun secondY(): Float {
            return cornerB().y
        }

        override fun thirdY(): Float {
            return updateTempPoint().y
        }

        override fun thirdX(): Float {
            return cornerA().x
        }
    })

    constructor(): super()

    /**
     * Reads the base fields first and then angle, matching writeToParcel().
     */
    constructor(parcel: Parcel?): super(parcel){
        parcel?.apply{
            angle = readFloat()
        }
    }

    private fun computeAngle2(): Float {
        val sign = when (hasValidAngle()) {
            true -> 1.0
            else -> -1.0
        }

        // Math.toDegrees treats tracker.angle as radians, and % keeps the sign, so results lie in
        // (-360, 360).
        return ((angle + (sign * Math.toDegrees(tracker.angle.toDouble()))) % 360).toFloat()
    }

    private fun advanceAngle(): Float{
        angle = (angle + joint.computeTurnAngle()) % 360
        return angle
    }



    /**
     * While active and visible, each call adds the joint's quarter turn to angle. When inactive it
     * returns zero, and update() then sets angle to zero.
     */
    fun currentAngle(): Float{
        return if(isActive){
            if(isVisible){
                advanceAngle()
            } else {
                computeAngle2()
            }
        } else {
            ZERO
        }
    }

    /**
     * The handles take the old endpoints before the new ones are set, so the next turn angle
     * compares the previous line with the new one.
     */
    fun resetEndpoints(x1: Float, y1: Float, x2: Float, y2: Float) {
        joint.resetHandles()
        joint.setEndpoints(x1, y1, x2, y2)
    }

    override fun update() {
        angle = currentAngle()
    }

    fun copy(): AnimatedCurve {
        val instance = AnimatedCurve()
        instance.joint = joint.copy()
        instance.angle = angle
        instance.tracker = tracker.copy()
        instance.isActive = isActive
        instance.point.set(point)
        instance.tempPoint.set(tempPoint)
        instance.setRadiusX(radiusX)
        instance.setRadiusY(radiusY)
        instance.setVisible(isVisible)
        instance.cornerB().set(cornerB())
        instance.cornerA().set(cornerA())
        return instance
    }

    fun setCurve(x1: Float, y1: Float, x2: Float, y2: Float) {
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
