/*
 * Read-only coordinates of a triangle's three points.
 */
package app.shape

interface TriangleData {
    public val firstX: Float
    public val firstY: Float
    public val secondX: Float
    public val secondY: Float
    public val thirdX: Float
    public val thirdY: Float
}
