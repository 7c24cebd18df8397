/*
 * Stores a start point and an end point, exposing their coordinates to subclasses and parcelling
 * them in start-then-end order. The getters return the live PointF objects, so a caller that
 * changes them changes this pair. The public setters copy coordinates into the existing objects,
 * while the protected point setters replace those objects.
 */
package app.shape

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

open class PointPair() : Parcelable {

    protected var start = PointF()

    protected var end = PointF()

    protected val endX: Float
        get() = end.x

    protected val startX: Float
        get() = start.x

    protected val endY: Float
        get() = end.y

    protected val startY: Float
        get() = start.y

    /**
     * Moves both points to the origin in place, so the same PointF objects are kept.
     */
    open fun resetPoints() {
        setStartPosition(
            0f,
            0f
        )

        setEndPosition(
            0f,
            0f
        )
    }

    fun getStartPosition(): PointF = start

    fun getEndPosition(): PointF = end

    fun setEndPosition(
        x: Float,
        y: Float
    ) {
        end.set(
            x,
            y
        )
    }

    fun setStartPosition(
        x: Float,
        y: Float
    ) {
        start.set(
            x,
            y
        )
    }

    /**
     * Replaces the object, so a PointF obtained earlier from getEndPosition no longer follows this
     * pair.
     */
    protected fun setEndPoint(point: PointF) {
        end = point
    }

    protected fun setStartPoint(point: PointF) {
        start = point
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        dest?.writeParcelable(
            start,
            flags
        )
        dest?.writeParcelable(
            end,
            flags
        )
    }

    protected constructor(parcel: Parcel?) : this() {

        // A missing point leaves the zero PointF from the field initializer in place.
        parcel?.readParcelable<PointF>(PointF::class.java.classLoader).also {
            if (it != null) {
                setStartPoint(it)
            }
        }

        parcel?.readParcelable<PointF>(PointF::class.java.classLoader).also {
            if (it != null) {
                setEndPoint(it)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PointPair> {

        override fun createFromParcel(source: Parcel): PointPair =
            PointPair(source)

        override fun newArray(size: Int): Array<PointPair?> =
            arrayOfNulls(size)
    }
}
