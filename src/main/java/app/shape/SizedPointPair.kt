/*
 * Extends the point pair with a width and a height that grow by the span between start and end
 * each time updateSize runs. Both values are parcelled after the inherited points.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable

class SizedPointPair : PointPair {

    private var width = 0f

    private var height = 0f

    constructor() : super()

    /**
     * Adds the current vertical span to the stored height without saving the result. Height 10,
     * startY 5 and endY 12 give 17.
     */
    fun computeHeight(): Float {
        return height + endY - startY
    }

    /**
     * Accumulates, so calling it twice with unchanged points adds the span twice.
     */
    fun updateSize() {
        width = computeWidth()
        height = computeHeight()
    }

    fun copy(): SizedPointPair {
        return SizedPointPair().also {
            it.width = width
            it.height = height
            it.start.set(start)
            it.end.set(end)
        }
    }

    fun computeWidth(): Float {
        return width + endX - startX
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        super.writeToParcel(
            dest,
            flags
        )

        dest?.writeFloat(width)
        dest?.writeFloat(height)
    }

    /**
     * The superclass reads the two points first, so the two floats follow them in the order they
     * were written.
     */
    constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            width = parcel.readFloat()
            height = parcel.readFloat()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SizedPointPair> {

        override fun createFromParcel(source: Parcel): SizedPointPair =
            SizedPointPair(source)

        override fun newArray(size: Int): Array<SizedPointPair?> =
            arrayOfNulls(size)
    }
}
