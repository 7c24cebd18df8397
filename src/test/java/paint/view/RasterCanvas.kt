/*
 * Lets the paint tests read drawn strokes back as pixels: drawPath paints round dabs of half the
 * stroke width along the path's points.
 */
package paint.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPath
import org.robolectric.util.ReflectionHelpers

/** Test renderer: the legacy canvas only records paths; this also stamps them into the bitmap. */
@Implements(Canvas::class)
class RasterCanvas : ShadowLegacyCanvas() {
    @Implementation
    override fun drawPath(path: Path, paint: Paint) {
        super.drawPath(path, paint)
        // The bitmap is read by reflection; a canvas with no bitmap only records the path.
        val bitmap = ReflectionHelpers.getField<Bitmap?>(realCanvas, "mBitmap") ?: return
        // Any xfermode counts as erasing and writes transparent pixels, whatever the mode is.
        val color = if (paint.xfermode != null) Color.TRANSPARENT else paint.color
        // r is a radius, so a stroke width of 10 gives dabs 10 pixels across.
        val r = paint.strokeWidth / 2
        // Each pair of neighbouring points is a segment, and each point is also paired with
        // itself, so a one-point path such as a tap still gets a dab; 21 steps cover each segment.
        val points = Shadow.extract<ShadowPath>(path).points
        (points.zipWithNext() + points.map { it to it }).forEach { (a, b) ->
            for (s in 0..20) {
                val cx = a.x + (b.x - a.x) * s / 20
                val cy = a.y + (b.y - a.y) * s / 20
                for (x in (cx - r).toInt()..(cx + r).toInt()) for (y in (cy - r).toInt()..(cy + r).toInt())
                    if (x in 0 until bitmap.width && y in 0 until bitmap.height && Math.hypot(x - cx + 0.0, y - cy + 0.0) <= r) bitmap.setPixel(x, y, color)
            }
        }
    }
}
