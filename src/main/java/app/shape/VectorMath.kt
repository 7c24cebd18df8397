/*
 * Two-dimensional cross products; cross(1, 0, 0, 1) is 1.
 */
package app.shape

import android.graphics.PointF

object VectorMath {

fun cross(ax: Float, ay: Float, bx: Float, by: Float): Float {
    return ax * by - bx * ay
}

/**
 * Takes both vectors from the third point, so the sign shows which way the turn from the first
 * point to the second goes around it.
 */
fun crossOffset(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Float {
    return cross(x1 - x3, y1 - y3, x2 - x3, y2 - y3)
}

fun crossAt(point1: PointF, point2: PointF, x: Float, y: Float): Float {
    return crossOffset(point1.x, point1.y, point2.x, point2.y, x, y)
}

fun crossAtCenter(point1: PointF, point2: PointF, pointCenter: PointF): Float {
    return crossAt(point1, point2, pointCenter.x, pointCenter.y)
}
}
