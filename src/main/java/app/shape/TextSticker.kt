/*
 * Tracks how far a text sticker's frame is pushed outward and how large its text must scale to
 * fill that frame. updateOffset must run before updateTextScale, because the scale reads the delta
 * that updateOffset stores. applyOffset then grows a rectangle by the clamped offset. The delta
 * comes from the frame's length change when the sticker is visible. Otherwise it comes from how
 * the distances from the shape's point to the start and end points compare. The parcel holds the
 * inherited Shape state, followed by both diagonals, the offset, the delta and the text scale.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class TextSticker :
    Shape {

    private var startDiagonal = 0f

    private var currentDiagonal = 0f

    var offset = 0f
        private set

    private var delta = 0f

    var textScale = 1f
        private set

    private var frame = SegmentPair()

    constructor() : super()

    /**
     * Returns half the difference between the point-to-end and point-to-start distances. Distances
     * of 10 and 16 give 3.
     */
    private fun calculateScaleDelta(): Float {

        startDiagonal = hypot(
            (startX - pointX).toDouble(),
            (startY - pointY).toDouble()
        ).toFloat()

        currentDiagonal = hypot(
            (endX - pointX).toDouble(),
            (endY - pointY).toDouble()
        ).toFloat()

        return (currentDiagonal - startDiagonal) * 0.5f
    }

    fun updateOffset(
        maxOffset: Float
    ) {

        delta = if (isVisible) {
            frame.lengthDelta
        } else {
            calculateScaleDelta()
        }

        // Clamps the running offset to the range 0 to maxOffset. Offset 4 with delta -6 gives 0,
        // and offset 4 with delta 3 and maxOffset 5 gives 5.
        offset = min(
            max(
                delta + offset,
                0f
            ),
            maxOffset
        )
    }

    fun updateTextScale(
        textSettings: TextSettings,
        rectangle: Quadrilateral
    ) {

        val rectangleWidth = rectangle.topRight.x - rectangle.topLeft.x
        // Doubles the sum of both half extents, so halfWidth 40 and halfHeight 10 give a text
        // width of 100.
        val textWidth = 2f * (textSettings.halfWidth + textSettings.halfHeight)
        val expectedWidth = rectangleWidth + delta * 2f

        // Rectangle width 80 and delta 10 give an expected width of 100 and a scale of 1.0. The
        // scale is never set below 1.
        val expectedScale = expectedWidth / textWidth

        textScale = if (expectedScale < 1f) {
            1f
        } else {
            expectedScale
        }
    }

    fun copy(): TextSticker {
        return TextSticker().also {
            it.startDiagonal = startDiagonal
            it.currentDiagonal = currentDiagonal

            it.offset = offset
            it.delta = delta
            it.textScale = textScale

            it.frame = frame.copy()
            // Inherited state is copied too: the points by value, and the frame through its own
            // copy.
            it.isActive = isActive
            it.point.set(point)
            it.tempPoint.set(tempPoint)
            it.radiusX = radiusX
            it.radiusY = radiusY
            it.isVisible = isVisible
            it.start.set(start)
            it.end.set(end)
        }
    }

    fun applyOffset(
        rectangle: Quadrilateral
    ): Quadrilateral {

        // Changes the given rectangle in place and returns it. With offset 2, top-left (10, 10)
        // moves to (8, 8) and bottom-right (50, 30) moves to (52, 32).
        rectangle.setTopLeft(
            rectangle.topLeft.x - offset,
            rectangle.topLeft.y - offset
        )

        rectangle.setTopRight(
            rectangle.topRight.x + offset,
            rectangle.topRight.y - offset
        )

        rectangle.setBottomRight(
            rectangle.bottomRight.x + offset,
            rectangle.bottomRight.y + offset
        )

        rectangle.setBottomLeft(
            rectangle.bottomLeft.x - offset,
            rectangle.bottomLeft.y + offset
        )

        return rectangle
    }

    override fun update() {}

    override fun setBounds(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float
    ) {
        frame.setCurve(
            startX,
            startY,
            endX,
            endY
        )
    }

    override fun resetBounds(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float
    ) {
        with(frame) {
            resetHandles()
            setEndpoints(
                startX,
                startY,
                endX,
                endY
            )
        }
    }

    override fun writeToParcel(
        parcel: Parcel?,
        flags: Int
    ) {
        super.writeToParcel(
            parcel,
            flags
        )

        parcel?.writeFloat(startDiagonal)
        parcel?.writeFloat(currentDiagonal)

        parcel?.writeFloat(offset)
        parcel?.writeFloat(delta)

        parcel?.writeFloat(textScale)
    }

    constructor(
        parcel: Parcel?
    ) : super(parcel) {
        if (parcel != null) {
            startDiagonal = parcel.readFloat()
            currentDiagonal = parcel.readFloat()

            offset = parcel.readFloat()
            delta = parcel.readFloat()

            textScale = parcel.readFloat()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextSticker> {

        override fun createFromParcel(source: Parcel): TextSticker =
            TextSticker(source)

        override fun newArray(size: Int): Array<TextSticker?> =
            arrayOfNulls(size)
    }
}
