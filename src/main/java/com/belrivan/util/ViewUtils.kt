package com.belrivan.util

import android.view.View
import android.widget.ViewSwitcher
import app.ext.hide
import app.ext.show

/**
 * Extension function for ViewSwitcher that sets the displayed child based on the given flag.
 *
 * @param value The flag indicating which child to display. If true, displays the first child (index 0),
 *              otherwise displays the second child (index 1).
 */
fun ViewSwitcher.setChildByFlag(value: Boolean) {
    val childToDisplay = if (value) 0 else 1
    // Setting an unchanged index would replay the switcher's in-animation, so it is skipped.
    if (childToDisplay != displayedChild) {
        displayedChild = childToDisplay
    }
}

/**
 * Applies [hide] with the given flag to every non-null view of the array.
 *
 * @param views The views to update.
 * @param isHidden The flag passed to [hide] for each view.
 */
fun setViewsHidden(views: Array<View?>, isHidden: Boolean) {
    views.forEach {
        it?.hide(isHidden)
    }
}

/**
 * Function for varargs of View? that shows the views.
 *
 * Example Usage:
 *   showViews(view1, view2)
 */
fun showViews(vararg views: View?) {
    // Null views are skipped, so optional views can be passed directly.
    views.forEach {
        it?.show()
    }
}
