/*
 * Holds two endpoints and two handles that subclasses read to derive angles and lengths. setCurve
 * puts the handles on the endpoints.
 */
package app.shape

import android.graphics.PointF

open class PointQuad {

    protected val startPoint = PointF()

    protected val endPoint = PointF()

    protected val startHandle = PointF()

    protected val endHandle = PointF()


    fun setCurve(x1: Float, y1: Float, x2: Float, y2: Float) {
        setEndpoints(x1, y1, x2, y2)
        // handles start on the endpoints
        setHandles(x1, y1, x2, y2)
    }


    fun setEndpoints(x1: Float, y1: Float, x2: Float, y2: Float) {
        startPoint.set(x1, y1)
        endPoint.set(x2, y2)
    }

    /**
     * Copies the current endpoints, so call it after setEndpoints to keep the handles on them.
     */
    fun resetHandles(){
        setHandles(startPoint.x, startPoint.y, endPoint.x, endPoint.y)
    }

    fun setHandles(x1: Float, y1: Float, x2: Float, y2: Float) {
        startHandle.set(x1, y1)
        endHandle.set(x2, y2)
    }

}
