package paint.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import paint.view.model.PaintViewMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RasterCanvas::class])
class PaintViewTest {
    private val events = mutableListOf<String>()
    private val view = PaintView(RuntimeEnvironment.getApplication()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 300)
        paintViewCallback = object : PaintViewCallback {
            override fun onRedoEnabled() { events += "redo on" }
            override fun onUndoEnabled() { events += "undo on" }
            override fun onUndoDisabled() { events += "undo off" }
            override fun onRedoDisabled() { events += "redo off" }
        }
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun redraw() = view.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))

    private fun stroke(x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        touch(MotionEvent.ACTION_MOVE, x1, y1)
        touch(MotionEvent.ACTION_UP, x1, y1)
        redraw()
    }

    private fun cropBounds() = view.cropToStrokes()!!.let { listOf(it.x, it.y, it.bitmap.width.toFloat(), it.bitmap.height.toFloat()) }

    @Test
    fun undoAndRedoFollowTheStrokesAndTheButtons() {
        view.setPenColor(Color.RED)
        stroke(50f, 50f, 100f, 50f)
        stroke(200f, 200f, 250f, 260f)
        assertEquals(listOf("undo on", "redo off", "redo off"), events)
        // pen 10 px: each touched point gives a box of +-10, and the crop is padded by 10 more
        assertEquals(listOf(30f, 30f, 240f, 250f), cropBounds())

        events.clear()
        view.undo()
        redraw()
        assertEquals(listOf("undo on", "redo on"), events)
        assertEquals(listOf(30f, 30f, 90f, 40f), cropBounds())
        assertEquals(Color.RED, view.cropToStrokes()!!.bitmap.getPixel(45, 20))
        assertEquals(Color.TRANSPARENT, view.cropToStrokes()!!.bitmap.getPixel(45, 5))

        events.clear()
        view.redo()
        redraw()
        assertEquals(listOf("redo off"), events)
        assertEquals(listOf(30f, 30f, 240f, 250f), cropBounds())
    }

    @Test
    fun erasingTwiceKeepsThePenColour() {
        view.setPenColor(Color.BLUE)
        stroke(50f, 50f, 100f, 50f)
        view.paintViewMode = PaintViewMode.ERASE
        view.paintViewMode = PaintViewMode.ERASE
        view.paintViewMode = PaintViewMode.DRAW
        stroke(60f, 60f, 70f, 70f)
        assertEquals(Color.BLUE, view.currentPaintViewState!!.color)
    }
}
