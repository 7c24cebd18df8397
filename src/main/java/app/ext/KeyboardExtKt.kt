/*
 * Hides the soft keyboard from an activity, any context or a fragment. Each path ends in one
 * InputMethodManager call that uses a view's window token.
 */
package app.ext

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/*-----------------------------------------------------------------------------------*
 * Hide keyboard
 *-----------------------------------------------------------------------------------*/

fun Activity.hideKeyboard(view: View? = null) =
    hideKeyboardFromContext(view ?: currentFocus)

/**
 * If the view is null, including when the Activity variant has no focused view, nothing runs and
 * null is returned.
 */
fun Context.hideKeyboardFromContext(view: View?) = view?.let {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.hideSoftInputFromWindow(it.windowToken, 0)
    manager
}

/**
 * This is null when the fragment has no activity.
 */
fun Fragment.hideKeyboardFromFragment(view: View?) = activity?.hideKeyboard(view)
