/*
 * Computes an angle of the TriangleData triangle with the law of cosines, from the current
 * coordinates on every angle() call. The side lengths come from hypot over coordinate differences,
 * and the last cosine is kept in cosAngle.
 */
package app.shape

import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * As a data class, equals and hashCode use only triangleData, so cosAngle is left out.
 */
data class TriangleProcessor(
    private val triangleData: TriangleData
) {

    //region ::    Members:    -   :: //
    private var cosAngle: Double = 0.0
    //endregion

    //region ::    Methods:    -   :: //
    fun angle(): Double {
        return acos(clampedCosine())
    }

    private fun side12(): Double = hypot(diffX12(), diffY23())

    private fun side13(): Double = hypot(diffX13(), diffY13())

    private fun side23(): Double = hypot(diffX23(), diffY12())

    private fun diffX13(): Double = (triangleData.firstX - triangleData.thirdX).toDouble()

    private fun diffY13(): Double = (triangleData.thirdY - triangleData.firstY).toDouble()

    private fun diffX12(): Double = (triangleData.firstX - triangleData.secondX).toDouble()

    private fun diffY23(): Double = (triangleData.thirdY - triangleData.secondY).toDouble()

    private fun diffX23(): Double = (triangleData.secondX - triangleData.thirdX).toDouble()

    private fun diffY12(): Double = (triangleData.secondY - triangleData.firstY).toDouble()
    //endregion

    //region ::    LAW OF COSINES    -   :: //
    /**
     * Cosine by the law of cosines, clamped to [-1, 1] so that acos stays defined.
     */
    private fun clampedCosine(): Double {
        cosAngle = (side12()
            .pow(2) + side13().pow(2) - side23()
            .pow(2)) / (side12() * side13() * 2)
        // For example, side12 = 3, side13 = 4 and side23 = 5 give (9 + 16 - 25) / 24 = 0, so
        // angle() is π/2. A zero side12 or side13 gives Infinity, which is clamped to ±1, or NaN,
        // which max and min pass through.
        cosAngle = min(max(cosAngle, -1.0), 1.0)
        return cosAngle
    }
    //endregion
}
