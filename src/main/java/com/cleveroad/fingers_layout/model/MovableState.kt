package com.cleveroad.fingers_layout.model

import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * Holds movable state information.
 */
@SuppressLint("ParcelCreator")
internal class MovableState : DualPointState {

    /**
     * Offset X position.
     */
    private var offsetX = 0f

    /**
     * Offset Y position.
     */
    private var offsetY = 0f

    /**
     * Get current new x position.
     */
    val currentX: Float
        get() = offsetX + endX - startX

    /**
     * Get current new y position.
     */
    val currentY: Float
        get() = offsetY + endY - startY

    constructor() {
    }

    /**
     * The base points are read first, then the offsets, in the same order writeToParcel writes
     * them.
     */
    constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            offsetX = parcel.readFloat()
            offsetY = parcel.readFloat()
        }
    }

    /**
     * Translate end and start point by (dx; dy).
     */
    fun translate(dx: Float, dy: Float) {
        offsetX += dx
        offsetY += dy
        // New zero points make end minus start 0, so currentX and currentY equal the new offsets
        // right after translating.
        startPoint = PointF()
        endPoint = PointF()
    }

    /**
     * Accept current translation.
     */
    fun commitOffset() {
        // The pending drag delta is folded into the offsets, e.g. offset 10, start 100, end 130
        // gives 40. The points are then reset so the delta is not counted again.
        offsetX = currentX
        offsetY = currentY
        reset()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        super.writeToParcel(parcel, flags)
        if (parcel != null) {
            parcel.writeFloat(offsetX)
            parcel.writeFloat(offsetY)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MovableState> = object : Parcelable.Creator<MovableState> {
            override fun createFromParcel(source: Parcel): MovableState = MovableState(source)
            override fun newArray(size: Int): Array<MovableState?> = arrayOfNulls<MovableState>(size)
        }
    }
}
