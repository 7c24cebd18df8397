/*
 * Robolectric tests of VideoSequenceView's time selection: dragging its two handles with touch
 * events sent through a padded parent, and changing to double speed when the selection cannot
 * simply double in place. Each view is laid out, given a duration and drawn once before any touch
 * or selection call, and the expected seconds come from the pixel scale worked out in the
 * comments.
 */
package com.belrivan.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.belrivan.model.VoomieMakeModel.Speed.DOUBLE_NORMAL_SPEED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // Left padding of 100 puts the view 100 px inside the parent, so each event's x is shifted
        // by 100 to reach the view.
        val parent = FrameLayout(context).apply { setPadding(100, 0, 0, 0); addView(view) }
        // An exact 500x100 measure leaves the view 400 px wide after the padding.
        parent.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 500, 100)
        view.setVideoDurationMs(10_000)
        view.draw(Canvas(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888)))
        // 400 px wide, 12 px handles: 37.6 px a second, the selection runs from 6 to 394
        fun drag(fromX: Float, toX: Float) {
            // All three events share one down time, making them one gesture.
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)
                .forEach { (action, x) -> parent.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + 100, 50f, 0)) }
        }
        // Moves the left handle from its 0 s spot by two seconds of pixels: 6 + 75.2 = 81.2.
        drag(6f, 6f + 2 * 37.6f)
        // The right handle for t seconds is taken as 18 + 37.6 t, 12 px past the left handle's
        // spot: (243.6 - 18) / 37.6 = 6.
        drag(394f, 6 * 37.6f + 18f)
        val (start, end) = view.getSelectedSection()
        // 0.05 s is about 1.9 px at this scale.
        assertEquals(2f, start, 0.05f)
        assertEquals(6f, end, 0.05f)
    }

    /** A 40 s video on a 400 px view: 12 px handles, 9.4 px a second. */
    private fun drawn40s() = VideoSequenceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).apply {
        // Laid out without a parent at 400 px, giving (400 - 24) / 40 = 9.4 px a second.
        layout(0, 0, 400, 100)
        setVideoDurationMs(40_000)
        draw(Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Does nothing when speed changes or is blocked, so no dialog is involved.
     */
    private val noDialog = object : VideoSequenceView.Callback {
        override fun onSpeedChanged() {}
        override fun onSpeedBlocked() {}
    }

    @Test
    fun doubledSelectionStopsAtTheEndWithTwiceItsSpan() {
        val view = drawn40s()
        view.setSelectedSection(30f to 36f)
        // The 6 s span becomes 12 s at double speed; it cannot run past the 40 s end, so the start
        // moves back to 40 - 12 = 28.
        view.changeSpeed(DOUBLE_NORMAL_SPEED, noDialog)
        val (start, end) = view.getSelectedSection()
        assertEquals(28f, start, 0.05f)
        assertEquals(40f, end, 0.05f)
    }

    @Test
    fun tooShortSelectionAtTheStartWidensAtDoubleSpeed() {
        val view = drawn40s()
        view.setSelectedSection(0f to 1f)
        view.changeSpeed(DOUBLE_NORMAL_SPEED, noDialog)
        // at double speed a section lasts at least 3 x 2 s
        val (start, end) = view.getSelectedSection()
        // The start cannot move before 0, so only the end grows.
        assertEquals(0f, start, 0.05f)
        assertTrue(end >= 6f)
    }
}
