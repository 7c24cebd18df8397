package com.belrivan.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoSequenceViewTest {

    /** A view placed 100 px from the screen's left edge: its handles follow the finger in its own coordinates. */
    @Test
    fun dragsHandlesInViewCoordinates() {
        val context = RuntimeEnvironment.getApplication()
        val view = VideoSequenceView(context, Robolectric.buildAttributeSet().build())
        val parent = FrameLayout(context).apply { setPadding(100, 0, 0, 0); addView(view) }
        parent.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 500, 100)
        view.setVideoDurationMs(10_000)
        view.draw(Canvas(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888)))
        // 400 px wide, 12 px handles: 37.6 px a second, the selection runs from 6 to 394
        fun drag(fromX: Float, toX: Float) {
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)
                .forEach { (action, x) -> parent.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + 100, 50f, 0)) }
        }
        drag(6f, 6f + 2 * 37.6f)
        drag(394f, 6 * 37.6f + 18f)
        val (start, end) = view.getSelectedSection()
        assertEquals(2f, start, 0.05f)
        assertEquals(6f, end, 0.05f)
    }
}
