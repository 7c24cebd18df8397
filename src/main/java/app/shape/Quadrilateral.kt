/*
 * Models a four-cornered region and tests whether a point falls inside it. Its corners are
 * readable PointF fields that change only through the setters. setPoints builds an axis-aligned
 * rectangle from two opposite corners, while the single-corner setters allow any shape. centerX
 * and centerY average only the top-left and bottom-right corners. containsPoint refills one shared
 * distances list, so calls on the same instance overwrite each other's list. Parcels carry the
 * corners in the order top-left, bottom-left, top-right, bottom-right, and the constructor reads
 * them back in that order.
 */
package app.shape

import android.graphics.Path
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

class Quadrilateral() : Parcelable {

    var topLeft = PointF()
        private set

    var bottomLeft = PointF()
        private set

    var topRight = PointF()
        private set

    var bottomRight = PointF()
        private set

    private val path = Path()

    private val distances = ArrayList<Float>()

    /**
     * For the rectangle from setPoints(0, 0, 10, 20), centerX is 5 and centerY is 10.
     */
    val centerX: Float
        get() = (topLeft.x + bottomRight.x) * 0.5f

    val centerY: Float
        get() = (topLeft.y + bottomRight.y) * 0.5f

    // The point is inside when it lies on the non-negative side of every edge.
    fun containsPoint(x: Float, y: Float): Boolean {
        // Clearing first keeps results from an earlier call out of the check. Each of the four
        // entries is the value for one edge, walked from top-left to top-right, then bottom-right,
        // then bottom-left, and back to top-left.
        distances.clear()
        with(distances) {

            add(
                VectorMath.crossOffset(
                    x, y,
                    topLeft.x, topLeft.y,
                    topRight.x, topRight.y
                )
            )

            add(
                VectorMath.crossOffset(
                    x, y,
                    topRight.x, topRight.y,
                    bottomRight.x, bottomRight.y
                )
            )

            add(
                VectorMath.crossOffset(
                    x, y,
                    bottomRight.x, bottomRight.y,
                    bottomLeft.x, bottomLeft.y
                )
            )

            add(
                VectorMath.crossOffset(
                    x, y,
                    bottomLeft.x, bottomLeft.y,
                    topLeft.x, topLeft.y
                )
            )
        }

        // Any single negative entry rejects the point. Zero entries pass.
        for (i in distances) {
            if (i < 0f) return false
        }

        return true
    }

    fun copy(): Quadrilateral {
        // Corners are copied by value into the new instance's own PointF objects, so the copy and
        // the original can change independently. The path contents are copied as well.
        return Quadrilateral().also {
            it.topLeft.set(topLeft)
            it.bottomLeft.set(bottomLeft)
            it.topRight.set(topRight)
            it.bottomRight.set(bottomRight)

            it.path.set(path)
            it.distances.addAll(distances)
        }
    }

    fun setPoints(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float
    ) {
        // Builds all four corners from two opposite points. setPoints(1, 2, 5, 8) gives top-left
        // (1,2), top-right (5,2), bottom-right (5,8) and bottom-left (1,8).
        setTopLeft(
            startX,
            startY
        )
        setTopRight(
            endX,
            startY
        )
        setBottomRight(
            endX,
            endY
        )
        setBottomLeft(
            startX,
            endY
        )
    }

    fun setTopLeft(
        x: Float,
        y: Float
    ) {
        topLeft.set(
            x,
            y
        )
    }

    fun setBottomLeft(
        x: Float,
        y: Float
    ) {
        bottomLeft.set(
            x,
            y
        )
    }

    fun setBottomRight(
        x: Float,
        y: Float
    ) {
        bottomRight.set(
            x,
            y
        )
    }

    fun setTopRight(
        x: Float,
        y: Float
    ) {
        topRight.set(
            x,
            y
        )
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        dest?.writeParcelable(
            topLeft,
            flags
        )
        dest?.writeParcelable(
            bottomLeft,
            flags
        )
        dest?.writeParcelable(
            topRight,
            flags
        )
        dest?.writeParcelable(
            bottomRight,
            flags
        )
    }

    constructor(parcel: Parcel?) : this() {
        // A point read from the parcel replaces the default PointF object. A missing point leaves
        // that corner at the origin.
        parcel?.readParcelable<PointF>(topLeft.javaClass.classLoader).also {
            if (it != null) {
                topLeft = it
            }
        }

        parcel?.readParcelable<PointF>(topLeft.javaClass.classLoader).also {
            if (it != null) {
                bottomLeft = it
            }
        }

        parcel?.readParcelable<PointF>(topLeft.javaClass.classLoader).also {
            if (it != null) {
                topRight = it
            }
        }

        parcel?.readParcelable<PointF>(topLeft.javaClass.classLoader).also {
            if (it != null) {
                bottomRight = it
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Quadrilateral> {

        override fun createFromParcel(source: Parcel): Quadrilateral =
            Quadrilateral(source)

        override fun newArray(size: Int): Array<Quadrilateral?> =
            arrayOfNulls(size)
    }
}
