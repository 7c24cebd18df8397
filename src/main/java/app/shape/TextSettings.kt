/*
 * Holds what is needed to draw a text label: the text, its color, its typeface, and half of its
 * width and height. measureText fills in the half width from a paint, while the half height is
 * only set from outside. Parcelling writes half width, half height, text, color and typeface in
 * that order. The constructor reads them back in the same order, with fallbacks for a missing text
 * or typeface.
 */
package app.shape

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.annotation.ColorInt
import paint.state.SerializablePaint

class TextSettings() :
    Parcelable {

    var halfWidth = 0f
        private set

    var halfHeight = 0f
        private set

    @ColorInt
    var color = 0
        private set

    var text = ""
        private set

    var typeface = Typeface.DEFAULT
        private set

    fun copy(): TextSettings {
        return TextSettings().also {
            it.setHalfWidth(halfWidth)
            it.setHalfHeight(halfHeight)
            it.setText(text)
            it.setColor(color)
            it.setTypeface(typeface)
        }
    }

    fun measureText(paint: SerializablePaint) {
        // Halving gives the distance from the text's center to either side. Text measured at 80
        // gives a half width of 40.
        halfWidth = paint.measureText(text) / 2
    }

    fun setText(text: String) {
        this.text = text
    }

    fun setColor(color: Int) {
        this.color = color
    }

    fun setHalfWidth(halfWidth: Float) {
        this.halfWidth = halfWidth
    }

    fun setHalfHeight(halfHeight: Float) {
        this.halfHeight = halfHeight
    }

    fun setTypeface(typeface: Typeface) {
        this.typeface = typeface
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        dest?.writeFloat(halfWidth)
        dest?.writeFloat(halfHeight)

        dest?.writeString(text)
        dest?.writeInt(color)

        // Typeface cannot always be marshalled; a failure is logged and a null written in its
        // place, which reads back as Typeface.DEFAULT.
        try {
            dest?.writeValue(typeface)
        } catch (ex: RuntimeException) {
            Log.e(
                dest?.javaClass?.simpleName ?: "TextSettings",
                "writeToParcel",
                ex
            )
            dest?.writeValue(null)
        }
    }

    constructor(
        parcel: Parcel?
    ) : this() {
        // A null parcel leaves empty text, color 0, zero half sizes and the default typeface.
        if (parcel != null) {

            setHalfWidth(
                parcel.readFloat()
            )

            setHalfHeight(
                parcel.readFloat()
            )

            // A null string reads back as empty text.
            setText(
                parcel.readString() ?: ""
            )

            setColor(
                parcel.readInt()
            )

            // The as? cast turns any value other than a Typeface into null, which then becomes the
            // default.
            setTypeface(
                (parcel.readValue(Typeface::class.java.classLoader)
                        as? Typeface) ?: Typeface.DEFAULT
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextSettings> {
        override fun createFromParcel(source: Parcel): TextSettings =
            TextSettings(source)

        override fun newArray(size: Int): Array<TextSettings?> =
            arrayOfNulls(size)
    }
}
