/*
 * Item decoration for a grid RecyclerView: each item is offset left and top by the divider sizes,
 * then onDraw paints full-height strips right of each first-row child and full-width strips under
 * the first child of each row. A null drawable adds no offset and draws nothing.
 */
package com.belrivan.ui.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * GridDividerDecoration draws dividers between grid items
 */

class GridDividerDecoration(
    private val verticalDivider: Drawable?,
    private val horizontalDivider: Drawable?,
    private val spanCount: Int,
) : RecyclerView.ItemDecoration() {


    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVerticalDividers(canvas, parent)
        drawHorizontalDividers(canvas, parent)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item, first column and top row included, gets the same left and top gap from the
        // intrinsic sizes.
        outRect.left = verticalDivider?.intrinsicWidth ?: 0
        outRect.top = horizontalDivider?.intrinsicHeight ?: 0
    }

    private fun drawVerticalDividers(canvas: Canvas, view: RecyclerView) {
        var index = 0
        val paddingTopY = view.paddingTop
        val heightY = view.height - view.paddingBottom
        // Only the first spanCount children are visited, and each strip spans the padded height,
        // so one strip per column serves every row; getChildAt gives null past the last child.
        while (index < spanCount) {
            val child = view.getChildAt(index)
            if (child != null) {
                val marginLayoutParams = child.layoutParams as? RecyclerView.LayoutParams
                if (marginLayoutParams != null) {
                    val leftXPositionBeforeMargin = child.right
                    val leftX = leftXPositionBeforeMargin + marginLayoutParams.rightMargin
                    val rightX = leftX + (verticalDivider?.intrinsicWidth ?: 0)

                    verticalDivider?.let {
                        it.setBounds(leftX, paddingTopY, rightX, heightY)
                        it.draw(canvas)
                    }
                }
            }
            index++
        }
    }

    private fun drawHorizontalDividers(canvas: Canvas, view: RecyclerView) {
        // drawing horizontal dividers. We draw the divider below the first child of each row
        var index: Int
        val paddingLeftX = view.paddingLeft
        val widthX = view.width - view.paddingRight

        // a divider is drawn below every full row; when the children fill the last row
        // completely, that last row gets no divider
        val childCount = view.childCount
        val numberOfRows = childCount / spanCount
        val hasPartialRow = childCount % spanCount != 0

        // Example, spanCount 3: 7 children give 2 full rows plus a partial one, so rows 0 and 1
        // get dividers; 6 children give only row 0 one.
        val effectiveRowCount = if (hasPartialRow) numberOfRows else numberOfRows - 1

        if (effectiveRowCount > 0) {

            index = 0
            while (index < effectiveRowCount) {
                // index * spanCount is the first child of that row; its bottom plus bottom margin
                // is where the strip begins.
                val child = view.getChildAt(index * spanCount)
                val marginLayoutParams = child.layoutParams as? RecyclerView.LayoutParams
                if (marginLayoutParams != null) {
                    val topY = child.bottom + marginLayoutParams.bottomMargin
                    val bottomY = topY + (horizontalDivider?.intrinsicHeight ?: 0)

                    horizontalDivider?.let {
                        it.setBounds(paddingLeftX, topY, widthX, bottomY)
                        it.draw(canvas)
                    }
                }
                index++
            }
        }
    }
}
