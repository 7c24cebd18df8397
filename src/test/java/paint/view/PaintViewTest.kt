/*
 * Robolectric tests of PaintView's pen colour, eraser and undo, checked on pixels that
 * RasterCanvas stamps into the bitmap. Each test draws one-point strokes through onTouchEvent,
 * then reads one pixel or asks for a crop.
 */
package paint.view

import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import paint.view.model.PaintViewMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RasterCanvas::class])
class PaintViewTest {
    private val view = PaintView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 400, 300) }

    /**
     * A down then an up at the same point, with no move between, so each stroke is a single dot.
     */
    private fun stroke(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.onTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
    }

    @Test
    fun choosingTheEraserTwiceKeepsThePenColour() {
        view.setPenColor(Color.BLUE)
        stroke(50f, 50f)
        view.paintViewMode = PaintViewMode.ERASE
        // Choosing the eraser twice in a row is the case under test; the later DRAW must still
        // bring back blue.
        view.paintViewMode = PaintViewMode.ERASE
        view.paintViewMode = PaintViewMode.DRAW
        stroke(100f, 50f)
        // the second dot, in the cut that starts at (30, 30)
        assertEquals(Color.BLUE, view.cropToStrokes()!!.bitmap.getPixel(70, 20))
    }

    @Test
    fun undoingAStrokeThatWasErasedWholeGoesBackToTheBlankPage() {
        view.setPenColor(Color.BLUE)
        stroke(50f, 50f)
        view.paintViewMode = PaintViewMode.ERASE
        stroke(50f, 50f)
        // One undo per step: the first takes back the erase and the second the dot, leaving (50,
        // 50) transparent, which is 0.
        view.undo()
        view.undo()
        assertEquals(0, view.currentPaintViewState!!.bitmap.getPixel(50, 50))
    }

    @Test
    fun undoOnTheBlankPageKeepsItAsTheBase() {
        view.undo()
        stroke(50f, 50f)
        assertNotNull(view.cropToStrokes())
    }
}
