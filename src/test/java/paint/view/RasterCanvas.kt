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

/**
 * Test renderer: Robolectric's legacy canvas only records paths, so this one also stamps each
 * stroke into the target bitmap as round dots of the paint's width (clear when the paint erases).
 */
@Implements(Canvas::class)
class RasterCanvas : ShadowLegacyCanvas() {
    private var target: Bitmap? = null

    @Implementation
    override fun __constructor__(bitmap: Bitmap) { super.__constructor__(bitmap); target = bitmap }

    @Implementation
    override fun setBitmap(bitmap: Bitmap?) { super.setBitmap(bitmap); target = bitmap }

    @Implementation
    override fun drawPath(path: Path, paint: Paint) {
        super.drawPath(path, paint)
        val bitmap = target ?: return
        val color = if (paint.xfermode != null) Color.TRANSPARENT else paint.color
        val r = paint.strokeWidth / 2
        val points = Shadow.extract<ShadowPath>(path).points
        points.zipWithNext().plus(points.map { it to it }).forEach { (a, b) ->
            val steps = maxOf(1, (Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) / 2).toInt())
            for (s in 0..steps) {
                val cx = a.x + (b.x - a.x) * s / steps
                val cy = a.y + (b.y - a.y) * s / steps
                for (x in (cx - r).toInt()..(cx + r).toInt()) for (y in (cy - r).toInt()..(cy + r).toInt()) {
                    if (x in 0 until bitmap.width && y in 0 until bitmap.height && Math.hypot((x - cx).toDouble(), (y - cy).toDouble()) <= r) bitmap.setPixel(x, y, color)
                }
            }
        }
    }
}
