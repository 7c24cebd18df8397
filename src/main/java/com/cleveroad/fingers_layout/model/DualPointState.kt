package com.cleveroad.fingers_layout.model

import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * Holds state with two points.
 */
@SuppressLint("ParcelCreator")
internal open class DualPointState : Parcelable {

    /**
     * Starting point.
     */
    protected var startPoint = PointF()

    /**
     * Ending point.
     */
    protected var endPoint = PointF()

    /**
     * Get current end x position.
     */
    protected val endX: Float
        get() = endPoint.x

    /**
     * Get current start x position.
     */
    protected val startX: Float
        get() = startPoint.x

    /**
     * Get current end y position.
     */
    protected val endY: Float
        get() = endPoint.y

    /**
     * Get current start y position.
     */
    protected val startY: Float
        get() = startPoint.y

    constructor() {
    }

    /**
     * A null parcel or a null point keeps the default PointF at (0, 0).
     */
    protected constructor(parcel: Parcel?) : this() {
        if (parcel != null) {
            val start = parcel.readParcelable<PointF>(PointF::class.java.classLoader)
            if (start != null) {
                startPoint = start
            }
            val end = parcel.readParcelable<PointF>(PointF::class.java.classLoader)
            if (end != null) {
                endPoint = end
            }
        }
    }

    /**
     * Reset end and start point position.
     */
    open fun reset() {
        setStart(0f, 0f)
        setEnd(0f, 0f)
    }

    /**
     * Set end point position.
     */
    fun setEnd(x: Float, y: Float) {
        // The existing PointF is changed in place, so any other holder of the same object sees the
        // new values.
        endPoint.set(x, y)
    }

    /**
     * Set start point position.
     */
    fun setStart(x: Float, y: Float) {
        startPoint.set(x, y)
    }

    override fun describeContents() = 0

    /**
     * Start is written before end. Subclasses write their own fields after this call and read them
     * after super(parcel).
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeParcelable(startPoint, flags)
            parcel.writeParcelable(endPoint, flags)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DualPointState> = object : Parcelable.Creator<DualPointState> {
            override fun createFromParcel(source: Parcel): DualPointState = DualPointState(source)
            override fun newArray(size: Int): Array<DualPointState?> = arrayOfNulls<DualPointState>(size)
        }
    }
}
