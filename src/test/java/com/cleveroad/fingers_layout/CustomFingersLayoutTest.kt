/*
 * Robolectric tests of CustomFingersLayout's gestures and of MovableState's offset arithmetic.
 * touch() builds one multi-pointer MotionEvent from coordinate pairs and hands it straight to the
 * layout's onTouchEvent, so no parent dispatch is involved. One test turns a child a quarter round
 * with two fingers and then taps its delete control, which must both report the child to the
 * listener and remove it; the other checks that a committed drag adds to an earlier translation
 * only once.
 */
package com.cleveroad.fingers_layout

import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import android.widget.FrameLayout
import com.cleveroad.fingers_layout.model.MovableState
import com.cleveroad.fingers_layout.model.ViewClickListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomFingersLayoutTest {
    private val layout = CustomFingersLayout(RuntimeEnvironment.getApplication())

    private fun touch(action: Int, vararg xy: Float) {
        // One pointer per (x, y) pair, with ids 0 to n-1 in order.
        val n = xy.size / 2
        val ids = Array(n) { PointerProperties().apply { id = it } }
        val coords = Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        // Pointer count, properties and coordinates, then meta state 0, button state 0, x and y
        // precision 1, and device id, edge flags, source and flags all 0.
        layout.onTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun twoFingersTurnTheTouchedChildAndItsDeleteControlRemovesIt() {
        // The child covers 100..200 by 70..170, so its centre is (150, 120), where the first
        // finger goes.
        val child = View(layout.context).apply { layoutParams = FrameLayout.LayoutParams(100, 100); x = 100f; y = 70f }
        layout.addView(child)
        layout.layout(0, 0, 400, 400)
        child.layout(0, 0, 100, 100)
        val deleted = mutableListOf<View>()
        layout.setViewListener(object : ViewClickListener {
            override fun onViewClick(view: View) { deleted += view }
        })
        // the second finger turns a quarter round the first
        touch(MotionEvent.ACTION_DOWN, 150f, 120f)
        // The pointer index 1 is packed into the action bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 120f, 190f, 120f)
        // The second finger moves from 40 px right of the first to 40 px below it, a turn of 90
        // degrees.
        touch(MotionEvent.ACTION_MOVE, 150f, 120f, 150f, 160f)
        touch(MotionEvent.ACTION_POINTER_UP, 150f, 120f, 150f, 160f)
        touch(MotionEvent.ACTION_UP, 150f, 160f)
        assertEquals(90f, child.rotation, 0.01f)
        // the delete control: the top-right corner, now bottom-right
        touch(MotionEvent.ACTION_DOWN, 200f, 170f)
        // The unturned top-right corner (200, 70) is (50, -50) from the centre; turned 90 degrees
        // it becomes (50, 50), i.e. (200, 170).
        touch(MotionEvent.ACTION_UP, 200f, 170f)
        assertEquals(listOf(child), deleted)
        assertEquals(0, layout.childCount)
    }

    @Test
    fun aCommittedDragIsCountedOnce() {
        // Translated by 10, then dragged from 100 to 130 and committed: 10 + 30 = 40.
        val state = MovableState().apply { translate(10f, 0f); setStart(100f, 0f); setEnd(130f, 0f); commitOffset() }
        assertEquals(40f, state.currentX, 0f)
    }
}
