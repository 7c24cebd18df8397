/*
 * Tracks two touch pointers by id and reports how far the line between them has turned since the
 * second finger went down, with baseRotation added. Ids are kept rather than indices because
 * indices can shift as fingers come and go. Positions captured on ACTION_POINTER_DOWN serve as the
 * reference for every later ACTION_MOVE.
 */
package com.cleveroad.fingers_layout.model

import android.view.MotionEvent

internal class RotateHelper(private val listener: RotationListener?) {
    private var secondX: Float = 0f
    private var secondY: Float = 0f
    private var firstX: Float = 0f
    private var firstY: Float = 0f
    private var rotation: Float = 0f
    var baseRotation: Float = 0f

    private var firstPointerId = -1
    private var secondPointerId = -1

    /**
     * Returns the signed angle in degrees from the line (x2,y2)->(x1,y1) to the line
     * (x4,y4)->(x3,y3), folded into -180..180. For example, a raw difference of 350 becomes -10.
     */
    private fun calculateAngle(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, x4: Float, y4: Float): Float {
        val start = Math.atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())
        val end = Math.atan2((y3 - y4).toDouble(), (x3 - x4).toDouble())

        var result = Math.toDegrees(end - start).toFloat() % 360

        if (result < -180.0f) {
            result += 360.0f
        }

        if (result > 180.0f) {
            result -= 360.0f
        }

        return result
    }


    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> firstPointerId = event.getPointerId(event.actionIndex)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // If no ACTION_DOWN set the first id, pointer index 0 stands in as the first
                // finger.
                if (firstPointerId == -1)
                    firstPointerId = event.getPointerId(0)
                secondPointerId = event.getPointerId(event.actionIndex)
                firstX = event.getX(event.findPointerIndex(firstPointerId))
                firstY = event.getY(event.findPointerIndex(firstPointerId))
                secondX = event.getX(event.findPointerIndex(secondPointerId))
                secondY = event.getY(event.findPointerIndex(secondPointerId))
            }
            MotionEvent.ACTION_MOVE -> {
                if (firstPointerId != -1 && secondPointerId != -1) {
                    val x1 = event.getX(event.findPointerIndex(firstPointerId))
                    val y1 = event.getY(event.findPointerIndex(firstPointerId))
                    val x2 = event.getX(event.findPointerIndex(secondPointerId))
                    val y2 = event.getY(event.findPointerIndex(secondPointerId))
                    // Each move recomputes rotation from the stored start positions rather than
                    // adding to it, so small errors do not build up. This class never changes
                    // baseRotation.
                    rotation = baseRotation + calculateAngle(secondX, secondY,
                                                             firstX, firstY, x2, y2, x1, y1)
                    listener?.onRotate(rotation)
                }
            }
            MotionEvent.ACTION_UP -> firstPointerId = -1
            MotionEvent.ACTION_POINTER_UP -> {
                // When the first finger lifts, the remaining one becomes the first.
                if (event.getPointerId(event.actionIndex) == firstPointerId)
                    firstPointerId = secondPointerId
                // With one finger left, moves are ignored until a new second finger records fresh
                // start positions.
                secondPointerId = -1
            }
            MotionEvent.ACTION_CANCEL -> {
                firstPointerId = -1
                secondPointerId = -1
            }
        }
        // Always returns true, so every event is treated as consumed.
        return true
    }

    interface RotationListener {
        fun onRotate(angle: Float)
    }
}
