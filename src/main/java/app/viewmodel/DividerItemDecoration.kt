/*
 * Draws the divider under each attached RecyclerView child, spanning the parent's width inside its
 * horizontal padding and the optional offsets.
 */
package app.viewmodel

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(
    private val divider: Drawable,
    private val leftOffset: Int = 0,
    private val rightOffset: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + leftOffset
        val right = parent.width - parent.paddingRight - rightOffset

        for (i in 0..parent.childCount - 1) {
            val child: View = parent.getChildAt(i)

            val params: RecyclerView.LayoutParams = child
                .getLayoutParams() as RecyclerView.LayoutParams

            // E.g. a child bottom of 200, a bottomMargin of 8 and a 2px divider give bounds from
            // top 208 to bottom 210.
            val top: Int = child.getBottom() + params.bottomMargin
            val bottom: Int = top + divider.getIntrinsicHeight()

            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }
}
