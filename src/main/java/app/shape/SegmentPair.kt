/*
 * Compares the distance between the endpoints with the distance between the handles. lengthDelta
 * is 6 when the endpoints are 10 apart and the handles 4, and it is negative when the handles
 * spread wider.
 */
package app.shape

import android.graphics.PointF
import kotlin.math.hypot

class SegmentPair: PointQuad() {

    companion object {
        /**
         * Euclidean distance; (0, 0) to (3, 4) gives 5.
         */
        fun distance(point1: PointF, point2: PointF): Float {
            return hypot(point2.x - point1.x, point2.y - point1.y)
        }
    }

    // Difference between the endpoint distance and the handle distance
    val lengthDelta : Float
        get() = (distance(startPoint, endPoint) - distance(startHandle, endHandle))

    fun copy(): SegmentPair {
        val instance = SegmentPair()
        instance.startPoint.set(this.startPoint)
        instance.endPoint.set(this.endPoint)
        instance.startHandle.set(this.startHandle)
        instance.endHandle.set(this.endHandle)

        return instance
    }
}
