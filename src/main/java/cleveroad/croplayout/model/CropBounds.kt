package cleveroad.croplayout.model

import java.io.Serializable

/**
 * Describe bounds of crop view
 */
class CropBounds(
    private var left: Int = 0,
    private var top: Int = 0,
    private var right: Int = 0,
    private var bottom: Int = 0,
    private var locked: Boolean = true,
) : Cloneable, Serializable {
    /**
     * Limits copied in on each update(); until the first update() all four are zero, so clamping
     * would pin every coordinate to 0.
     */
    private var minX: Int = 0
    private var maxX: Int = 0
    private var minY: Int = 0
    private var maxY: Int = 0

    /**
     * If crop view is too small to be modified
     *
     * @param minSize minimum possible size
     * @return true if it's too small, false otherwise
     */
    private fun isTooSmall(minSize: Int) =
        right - left <= minSize * 2 || bottom - top <= minSize * 2

    /**
     * Inclusive clamp, e.g. with minX = 0 and maxX = 100: -5 gives 0, 120 gives 100, 40 stays 40.
     */
    private fun clampX(x: Int) = if (x <= minX) minX else if (x >= maxX) maxX else x

    private fun clampY(y: Int) = if (y <= minY) minY else if (y >= maxY) maxY else y

    /**
     * Shifts the whole crop area by dx, dy, keeping it inside the bounds
     */
    private fun move(dx: Int, dy: Int) {
        val nextLeft = clampX(left + dx)
        // When the left edge hits the wall, the overshoot is added to the right edge. E.g. minX =
        // 0, left = 4, right = 50, dx = -10: leftDelta = 6, so right becomes 46 and the width
        // stays 46.
        val leftDelta = if (nextLeft == minX) minX - (left + dx) else 0
        val nextRight = clampX(right + dx)
        // E.g. maxX = 100, right = 95, dx = 10: rightDelta = 5, so left moves only 5 and the width
        // is kept.
        val rightDelta = if (nextRight == maxX) dx - (maxX - right) else 0

        // Each edge takes the other edge's overshoot, so the box stops at a wall rather than
        // shrinking horizontally.
        left = clampX(nextLeft - rightDelta)
        top = clampY(top + dy)
        right = clampX(nextRight + leftDelta)
        bottom = clampY(bottom + dy)
    }

    /**
     * @param dx delta of x when crop view should be changed
     * @param dy delta of y when crop view should be changed
     */
    private fun moveCorner(corner: Corner, dx: Int, dy: Int) {
        // Only the two edges meeting at the corner move, each clamped on its own; minimum size is
        // kept by update() zeroing shrinking deltas, not here.
        when (corner) {
            Corner.TOP_LEFT -> {
                left = clampX(left + dx)
                top = clampY(top + dy)
            }

            Corner.TOP_RIGHT -> {
                right = clampX(right + dx)
                top = clampY(top + dy)
            }

            Corner.BOTTOM_LEFT -> {
                left = clampX(left + dx)
                bottom = clampY(bottom + dy)
            }

            Corner.BOTTOM_RIGHT -> {
                right = clampX(right + dx)
                bottom = clampY(bottom + dy)
            }
        }
    }

    private enum class Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Every field is a primitive, so the shallow copy shares no state with this instance.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): CropBounds {
        return super.clone() as CropBounds
    }

    fun getBottom(): Int {
        return bottom
    }

    fun getLeft(): Int {
        return left
    }

    fun getRight(): Int {
        return right
    }

    fun getTop(): Int {
        return top
    }

    /**
     * Update current crop bounds
     *
     * @param x workspace x
     * @param y workspace y
     * @param dx delta of x when crop view should be changed
     * @param dy delta of y when crop view should be changed
     * @param minX left x of crop view
     * @param minY top y of crop view
     * @param maxX right x of crop view
     * @param maxY bottom y of crop view
     * @param minSize minimum possible size of crop view
     */
    fun update(
        x: Int,
        y: Int,
        dx: Int,
        dy: Int,
        minX: Int,
        minY: Int,
        maxX: Int,
        maxY: Int,
        minSize: Int,
    ) {
        // Stored before any branch because move() and the clamps read them.
        this.minX = minX
        this.maxX = maxX
        this.minY = minY
        this.maxY = maxY
        // A corner is hit when the touch is within minSize of it on both axes. Corners are tried
        // in the order TL, TR, BL, BR, so the first match wins. A locked box can still be moved
        // but never resized.
        if (Math.abs(x - left) < minSize && Math.abs(y - top) < minSize && !locked) {
            // Once either side is at most 2 * minSize, deltas that would shrink the box are
            // dropped; growing deltas still apply.
            val finalDeltaX = if (isTooSmall(minSize) && dx > 0) 0 else dx
            val finalDeltaY = if (isTooSmall(minSize) && dy > 0) 0 else dy

            moveCorner(Corner.TOP_LEFT, finalDeltaX, finalDeltaY)
        } else if (Math.abs(x - right) < minSize && Math.abs(y - top) < minSize && !locked) {
            val finalDeltaX = if (isTooSmall(minSize) && dx < 0) 0 else dx
            val finalDeltaY = if (isTooSmall(minSize) && dy > 0) 0 else dy

            moveCorner(Corner.TOP_RIGHT, finalDeltaX, finalDeltaY)
        } else if (Math.abs(x - left) < minSize && Math.abs(y - bottom) < minSize && !locked) {
            val finalDeltaX = if (isTooSmall(minSize) && dx > 0) 0 else dx
            val finalDeltaY = if (isTooSmall(minSize) && dy < 0) 0 else dy

            moveCorner(Corner.BOTTOM_LEFT, finalDeltaX, finalDeltaY)
        } else if (Math.abs(x - right) < minSize && Math.abs(y - bottom) < minSize && !locked) {
            val finalDeltaX = if (isTooSmall(minSize) && dx < 0) 0 else dx
            val finalDeltaY = if (isTooSmall(minSize) && dy < 0) 0 else dy

            moveCorner(Corner.BOTTOM_RIGHT, finalDeltaX, finalDeltaY)
        } else if (x <= right - 1 && left + 1 <= x && y > top && y < bottom) {
            move(
                dx = if ((left <= minX && dx < 0) || (right >= maxX && dx > 0)) 0 else dx,
                dy = if ((top <= minY && dy < 0) || (bottom >= maxY && dy > 0)) 0 else dy,
            )
        }
    }

    /**
     * Setters skip clamping and ordering checks.
     */
    fun setBottom(value: Int) {
        bottom = value
    }

    fun setLeft(value: Int) {
        left = value
    }

    fun setRight(value: Int) {
        right = value
    }

    fun setTop(value: Int) {
        top = value
    }

}
