/*
 * Holds four corner points, a center point and two flags as one value that can be duplicated or
 * passed through an Android Parcel. copy() gives an instance whose points are separate PointF
 * objects. writeToParcel and the Parcel constructor move the five points in one shared order, and
 * the CREATOR uses that constructor to rebuild an instance.
 */
package paint.state

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable set of corner and center points with two flags
 */
class PaintState() : Parcelable {
    var topLeft: PointF = PointF()
    var topRight: PointF = PointF()
    var bottomRight: PointF = PointF()
    var bottomLeft: PointF = PointF()
    var center: PointF = PointF()

    var active = false
    var enabled = false

    fun copy(): PaintState {
        val copy = PaintState()
        // set copies the coordinates into the new instance's own PointF objects, so moving a point
        // on either instance leaves the other unchanged.
        copy.topLeft.set(topLeft)
        copy.topRight.set(topRight)
        copy.bottomLeft.set(bottomLeft)
        copy.bottomRight.set(bottomRight)
        copy.center.set(center)
        copy.active = active
        copy.enabled = enabled

        return copy
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.let {
            // The order here is topLeft, bottomRight, topRight, bottomLeft, center, and the Parcel
            // constructor must read in this same order.
            it.writeParcelable(topLeft, flags)
            it.writeParcelable(bottomRight, flags)
            it.writeParcelable(topRight, flags)
            it.writeParcelable(bottomLeft, flags)
            it.writeParcelable(center, flags)
        }
    }

    constructor(parcel: Parcel?) : this() {
        parcel?.let {
            // A point that reads back as null keeps the default PointF, which sits at (0, 0).
            it.readParcelable<PointF>(PointF::class.java.classLoader)?.let {point ->
                topLeft = point
            }

            it.readParcelable<PointF>(PointF::class.java.classLoader)?.let {point ->
                bottomRight = point
            }

            it.readParcelable<PointF>(PointF::class.java.classLoader)?.let {point ->
                topRight = point
            }

            it.readParcelable<PointF>(PointF::class.java.classLoader)?.let {point ->
                bottomLeft = point
            }

            it.readParcelable<PointF>(PointF::class.java.classLoader)?.let {point ->
                center = point
            }
        }
    }


    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaintState> {
            override fun createFromParcel(source: Parcel): PaintState {
                return PaintState(source)
            }

            override fun newArray(size: Int): Array<PaintState?> {
                return arrayOfNulls(size)
            }

        }
    }
}
