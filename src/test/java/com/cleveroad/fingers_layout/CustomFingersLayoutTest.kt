package com.cleveroad.fingers_layout

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.cleveroad.fingers_layout.model.ExtendedViewListener
import com.cleveroad.fingers_layout.model.ViewClickListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomFingersLayoutTest {
    private val layout = CustomFingersLayout(RuntimeEnvironment.getApplication())
    private val child = View(layout.context).apply { layoutParams = FrameLayout.LayoutParams(100, 100) }

    /** One event with a pointer per (x, y) pair. */
    private fun touch(action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val ids = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        layout.onTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun dragRotateAndDeleteTheTouchedChild() {
        layout.addView(child)
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 400, 400)
        val released = mutableListOf<View>()
        val deleted = mutableListOf<View>()
        layout.setTouchEventCallback(object : ExtendedViewListener {
            override fun onViewReleased(view: View) { released += view }
        })
        layout.setViewListener(object : ViewClickListener {
            override fun onViewClick(view: View) { deleted += view }
        })

        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(MotionEvent.ACTION_MOVE, 150f, 120f)
        touch(MotionEvent.ACTION_UP, 150f, 120f)
        assertEquals(100f, child.x)
        assertEquals(70f, child.y)

        // second finger turns a quarter round the first
        touch(MotionEvent.ACTION_DOWN, 150f, 120f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 120f, 190f, 120f)
        touch(MotionEvent.ACTION_MOVE, 150f, 120f, 150f, 160f)
        touch(MotionEvent.ACTION_POINTER_UP, 150f, 120f, 150f, 160f)
        touch(MotionEvent.ACTION_UP, 150f, 160f)
        assertEquals(90f, child.rotation, 0.01f)

        // a touch outside every child is released on the layout itself
        touch(MotionEvent.ACTION_DOWN, 380f, 380f)
        touch(MotionEvent.ACTION_UP, 380f, 380f)
        assertEquals(listOf(child, child, layout), released)

        // select again, then tap the delete control on the frame's top-right corner (rotated: bottom-right)
        touch(MotionEvent.ACTION_DOWN, 150f, 120f)
        touch(MotionEvent.ACTION_UP, 150f, 120f)
        touch(MotionEvent.ACTION_DOWN, 200f, 170f)
        touch(MotionEvent.ACTION_UP, 200f, 170f)
        assertEquals(listOf(child), deleted)
        assertEquals(0, layout.childCount)
    }
}
