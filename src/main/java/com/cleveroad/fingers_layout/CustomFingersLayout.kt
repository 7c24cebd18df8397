/*
 * All touches pass through onTouchEvent. A press hits either the delete control or the topmost
 * child, found by mapping the point back through that child's transform. A one-finger move writes
 * the child's x/y. Every event is also fed to the scale and rotate helpers, whose callbacks write
 * scale and rotation onto the touched child. dispatchDraw maps the child's corners through that
 * same transform to draw the frame and control, and the control's hit test uses the same corner,
 * so what is drawn and what is hit agree. The selection outlives a gesture, while the touched
 * child lasts only for one; call release when done.
 */
package com.cleveroad.fingers_layout

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.cleveroad.fingers_layout.model.ButtonVisibility
import com.cleveroad.fingers_layout.model.MenuSettings
import com.cleveroad.fingers_layout.model.MovableState
import com.cleveroad.fingers_layout.model.RotateHelper
import com.cleveroad.fingers_layout.model.ScaleHelper
import com.cleveroad.fingers_layout.model.TouchMode
import com.cleveroad.fingers_layout.model.ViewActionListener
import com.cleveroad.fingers_layout.model.ViewClickListener

/**
 * Container whose children are moved with one finger and scaled and rotated with two. The touched
 * child is selected: a frame is drawn round it, with a delete control on its top-right corner.
 * Every transform is kept in the child's own x/y, scaleX/scaleY and rotation.
 */
class CustomFingersLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set on press and pointer changes, and reset to NO_ACTION on release or cancel.
     */
    private var touchMode = TouchMode.NO_ACTION
    /**
     * Whether the delete control is both drawn and hit-tested.
     */
    private var deleteButton = ButtonVisibility.HIDE_BUTTON
    /**
     * The framed child. It stays selected after the finger lifts, until a press on empty space,
     * its removal or release.
     */
    private var selectedView: View? = null
    /**
     * The child under the current gesture, null between gestures, so helper callbacks outside a
     * gesture change nothing.
     */
    private var touchedView: View? = null
    /**
     * Replaced by startDrag each time a drag starts or resumes.
     */
    private var movableState = MovableState()
    /**
     * The delete control is drawn with the small radius and hit with the large one.
     */
    private val deleteSettings = MenuSettings()
    /**
     * Called with the removed child after the delete control removes it.
     */
    private val viewListeners = mutableListOf<ViewClickListener>()
    private var touchEventCallback: ViewActionListener? = null

    /**
     * The helper reports an absolute scale; ACTION_DOWN seeds it from the child's scaleX so a
     * pinch continues from the current size. Both axes get the same value, so a child with unequal
     * scaleX and scaleY becomes uniform on its first pinch.
     */
    private val scaleHelper = ScaleHelper(context, object : ScaleHelper.ScaleChangedListener {
        override fun onScaleChanged(scale: Float) {
            touchedView?.let {
                it.scaleX = scale
                it.scaleY = scale
                invalidate()
            }
        }
    })

    /**
     * The angle is absolute; ACTION_POINTER_DOWN sets baseRotation from the child's rotation so a
     * twist adds to the current angle.
     */
    private val rotateHelper = RotateHelper(object : RotateHelper.RotationListener {
        override fun onRotate(angle: Float) {
            touchedView?.let {
                it.rotation = angle
                invalidate()
            }
        }
    })

    private val selectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        // 2 dp, so the frame has the same visual thickness at any density.
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val deletePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val deleteMarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        setWillNotDraw(false)
    }

    fun setPathEffectForSelector(pathEffect: PathEffect) {
        selectorPaint.pathEffect = pathEffect
        invalidate()
    }

    fun setViewListener(listener: ViewClickListener) {
        // Kept in a list: the same listener added twice is called twice, and each remove takes out
        // one copy.
        viewListeners.add(listener)
    }

    fun removeViewListener(listener: ViewClickListener) {
        viewListeners.remove(listener)
    }

    /**
     * Gets press, move and release of each touch. Release gets the touched child, or this layout
     * when no child was touched.
     */
    fun setTouchEventCallback(callback: ViewActionListener?) {
        touchEventCallback = callback
    }

    /**
     * Drops the selection, the gesture in progress and the touch callback.
     */
    fun release() {
        selectedView = null
        touchedView = null
        touchMode = TouchMode.NO_ACTION
        deleteButton = ButtonVisibility.HIDE_BUTTON
        // With the callback dropped, later gestures report nothing until a new one is set.
        touchEventCallback = null
        invalidate()
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        // Clears references to a removed child, so the frame and hit tests never use a view that
        // has left the layout.
        if (child == selectedView) {
            selectedView = null
            deleteButton = ButtonVisibility.HIDE_BUTTON
        }
        if (child == touchedView) touchedView = null
    }

    /**
     * While enabled, every touch is taken from the children, so this layout alone handles them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isEnabled

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The delete control is checked before the children because it sits on a corner
                // that may overlap another child.
                if (deleteButton == ButtonVisibility.SHOW_BUTTON && isOnDeleteControl(event.x, event.y)) {
                    touchMode = TouchMode.DELETE_VIEW
                } else {
                    // A press on empty space gives null, which clears the selection and hides the
                    // frame and control.
                    val child = findChildAt(event.x, event.y)
                    touchedView = child
                    selectedView = child
                    if (child != null) {
                        touchMode = TouchMode.DRAG
                        deleteButton = ButtonVisibility.SHOW_BUTTON
                        startDrag(child, event.x, event.y)
                        scaleHelper.scale = child.scaleX
                        touchEventCallback?.onViewPressed(child)
                    } else {
                        touchMode = TouchMode.NO_ACTION
                        deleteButton = ButtonVisibility.HIDE_BUTTON
                    }
                }
                invalidate()
            }
            // A second finger switches to scale and rotate, and x/y stop following the finger
            // until only one finger remains.
            MotionEvent.ACTION_POINTER_DOWN -> touchedView?.let {
                touchMode = TouchMode.SCALE_ROTATE
                rotateHelper.baseRotation = it.rotation
            }
            MotionEvent.ACTION_MOVE -> touchedView?.let {
                if (touchMode == TouchMode.DRAG) {
                    // MovableState, seeded by startDrag with the child's position and the press
                    // point, gives the child's new position for this finger point.
                    movableState.setEnd(event.x, event.y)
                    it.x = movableState.currentX
                    it.y = movableState.currentY
                    invalidate()
                }
                // Moves are reported for both drags and pinches, but not in DELETE_VIEW or
                // NO_ACTION.
                if (touchMode == TouchMode.DRAG || touchMode == TouchMode.SCALE_ROTATE) {
                    touchEventCallback?.onViewMoved(it)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> touchedView?.let {
                // Back to one finger: the drag goes on from the finger that stays.
                if (event.pointerCount == 2) {
                    // pointerCount still includes the lifting finger, so with 2 the other index
                    // stays: actionIndex 0 leaves index 1. Restarting the drag from that finger
                    // keeps the child from jumping to the offset of the finger that left.
                    val remaining = if (event.actionIndex == 0) 1 else 0
                    touchMode = TouchMode.DRAG
                    startDrag(it, event.getX(remaining), event.getY(remaining))
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchMode == TouchMode.DELETE_VIEW) {
                    // Deletes only if the finger is still on the control when it lifts; lifting
                    // elsewhere cancels it. No release is reported in this mode.
                    if (isOnDeleteControl(event.x, event.y)) deleteSelected()
                } else {
                    // A tap on empty space reports the layout itself.
                    touchEventCallback?.onViewReleased(touchedView ?: this)
                }
                touchedView = null
                touchMode = TouchMode.NO_ACTION
            }
            MotionEvent.ACTION_CANCEL -> {
                touchedView = null
                touchMode = TouchMode.NO_ACTION
            }
        }
        // Every event, including those handled above, goes to both helpers, so they see the whole
        // pointer sequence.
        scaleHelper.detector.onTouchEvent(event)
        rotateHelper.onTouchEvent(event)
        // Claims the event while enabled, so the rest of the gesture keeps coming here.
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // A hidden selected child gets no frame and no control.
        val view = selectedView ?: return
        if (view.visibility != View.VISIBLE) return

        val corners = frameCorners(view)
        val frame = Path().apply {
            moveTo(corners[0], corners[1])
            lineTo(corners[2], corners[3])
            lineTo(corners[4], corners[5])
            lineTo(corners[6], corners[7])
            close()
        }
        canvas.drawPath(frame, selectorPaint)

        if (deleteButton == ButtonVisibility.SHOW_BUTTON) {
            // The control sits on the mapped top-right corner, so it follows the child's scale and
            // rotation.
            val x = corners[2]
            val y = corners[3]
            val radius = deleteSettings.minRadius
            canvas.drawCircle(x, y, radius, deletePaint)
            // Half the radius on each side, so the cross fills the circle's middle.
            val mark = radius / 2
            canvas.drawLine(x - mark, y - mark, x + mark, y + mark, deleteMarkPaint)
            canvas.drawLine(x - mark, y + mark, x + mark, y - mark, deleteMarkPaint)
        }
    }

    private fun startDrag(view: View, x: Float, y: Float) {
        // The start and end are both at the finger, so the first move measures travel from this
        // point, on top of the child's current position.
        movableState = MovableState().apply {
            translate(view.x, view.y)
            setStart(x, y)
            setEnd(x, y)
        }
    }

    private fun deleteSelected() {
        val view = selectedView ?: return
        removeView(view)
        // The listeners are iterated over a copy, so one may remove itself during its callback.
        // The view is already removed here, and onViewRemoved has cleared the selection.
        viewListeners.toList().forEach { it.onViewClick(view) }
        invalidate()
    }

    private fun isOnDeleteControl(x: Float, y: Float): Boolean {
        val view = selectedView ?: return false
        val corners = frameCorners(view)
        // Distance from the top-right corner: with the corner at (200, 50), a touch at (206, 58)
        // is 10 px away.
        return Math.hypot((x - corners[2]).toDouble(), (y - corners[3]).toDouble()) <= deleteSettings.maxRadius
    }

    /**
     * Topmost visible child under the point, tested against its scaled and rotated frame.
     */
    private fun findChildAt(x: Float, y: Float): View? {
        // Later children are drawn on top, so they are searched first.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            val inverse = Matrix()
            // The inverse maps the touch back into the child's own unscaled, unrotated space,
            // where a plain 0..width by 0..height test works. If the transform cannot be inverted,
            // such as at scale 0, the inverse stays identity and the point is tested
            // untransformed.
            childMatrix(child).invert(inverse)
            val point = floatArrayOf(x, y)
            inverse.mapPoints(point)
            if (point[0] >= 0 && point[0] <= child.width && point[1] >= 0 && point[1] <= child.height) {
                return child
            }
        }
        return null
    }

    /**
     * Corners of the child as drawn, clockwise from its top-left, in this layout's coordinates.
     */
    private fun frameCorners(child: View): FloatArray {
        val w = child.width.toFloat()
        val h = child.height.toFloat()
        // The order is top-left, top-right, bottom-right, bottom-left, so indices 2 and 3 hold the
        // top-right corner used by the delete control.
        val corners = floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
        childMatrix(child).mapPoints(corners)
        return corners
    }

    /**
     * Scales and rotates about the centre, then moves to x/y, as a view with its default centre
     * pivot is drawn. Example: a 100x50 child at (10, 20) with scale 2 maps its top-left (0, 0) to
     * (-50, -25), then to (-40, -5).
     */
    private fun childMatrix(child: View): Matrix = Matrix().apply {
        val pivotX = child.width / 2f
        val pivotY = child.height / 2f
        setScale(child.scaleX, child.scaleY, pivotX, pivotY)
        postRotate(child.rotation, pivotX, pivotY)
        postTranslate(child.x, child.y)
    }
}
