/*
 * Returns an ImageView's bitmap only when it currently shows a BitmapDrawable.
 */
package app.ext

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

fun ImageView.getBitmap(): Bitmap? {
    // The local copy lets the is-check smart cast, and any other drawable type gives null.
    val drawable: Drawable? = drawable
    return if (drawable is BitmapDrawable) {
        drawable.bitmap
    } else {
        null
    }
}
