/*
 * Small View helpers for click debouncing, visibility toggles and attaching one listener to many
 * views.
 */
package app.ext

import android.os.SystemClock
import android.view.View

fun View.setDebouncedClickListener(delayInMilis: Long, action: () -> Unit) {
    val listener = object : View.OnClickListener {
        private var lastClickTime = 0L
        override fun onClick(v: View) {
            val currentTime = SystemClock.elapsedRealtime()
            // The test is strict. With a delay of 500, clicks at 1000, 1400 and 1501 fire, drop
            // and fire, because a dropped click does not move lastClickTime.
            if (currentTime - lastClickTime > delayInMilis) {
                action.invoke()
                lastClickTime = currentTime
            }
        }
    }
    setOnClickListener(listener)
}

inline fun View.hide(goneView: Boolean = true) {
    // GONE frees the layout space, while INVISIBLE keeps it.
    visibility = if (goneView) View.GONE else View.INVISIBLE
}

fun View.OnClickListener.setClickListeners(vararg views: View) =
    views.forEach { it.setOnClickListener(this) }

inline fun View.show() {
    visibility = View.VISIBLE
}
