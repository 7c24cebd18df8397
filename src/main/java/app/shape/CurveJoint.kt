/*
 * Measures how far the handle line turns away from the endpoint line, and reports a quarter of
 * that turn.
 */
package app.shape

import android.graphics.PointF
import kotlin.math.atan2

class CurveJoint: PointQuad() {

    // Turn in degrees between the endpoint line and the handle line, wrapped to [-180, 180]
    var angle: Float = ZERO

    private fun angleOf(from: PointF, to: PointF): Double {
        return atan2((to.x - from.x).toDouble(), (to.y - from.y).toDouble())
    }

    /**
     * atan2 takes dx first, so directions are measured from the y axis. For example, endpoints
     * along x (90°) and handles along y (0°) give -90, which is stored in angle, and the method
     * returns -22.5.
     */
    fun computeTurnAngle(): Float {
        angle = (Math.toDegrees(angleOf(startHandle, endHandle) - angleOf(startPoint, endPoint)) % 360.0F).toFloat()
        if (angle < -180.0F) {
            angle += 360.0F
        } else if (angle > 180.0F) {
            angle -= 360.0F
        }
        return angle / 4.0F
    }

    fun copy(): CurveJoint {
        val instance = CurveJoint()
        instance.startPoint.set(this.startPoint)
        instance.endPoint.set(this.endPoint)
        instance.startHandle.set(this.startHandle)
        instance.endHandle.set(this.endHandle)
        instance.angle = angle

        return instance
    }
}
