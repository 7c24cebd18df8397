/*
 * Describes an outline as a percentage, a color and an opacity that can be copied and parcelled.
 * percentOf turns the percentage into an absolute amount against a maximum the caller supplies,
 * and isActive reports whether the outline takes effect. The parcel order is percent, color,
 * opacity.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes

class Outline() :
    Parcelable {

    var percent = 0
        private set

    @ColorRes
    var color = -1
        private set

    var opacity = 1f
        private set

    fun percentOf(
        maxValue: Float
    ): Float {
        // Scales by percent out of 100. With percent 25 and maxValue 8, the result is 2.
        return (maxValue * percent) / 100
    }

    fun copy(): Outline {
        return Outline().also {
            it.setPercent(percent)
            it.setColor(color)
            it.setOpacity(opacity)
        }
    }

    /**
     * A color of -1 means no color. The outline counts as active only when a color is set and
     * percent is above zero.
     */
    val isActive: Boolean
        get() = color != -1 && percent > 0
    fun setPercent(
        percent: Int
    ) {
        this.percent = percent
    }

    fun setOpacity(
        opacity: Float
    ) {
        this.opacity = opacity
    }

    fun setColor(
        color: Int
    ) {
        this.color = color
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        dest?.writeInt(percent)
        dest?.writeInt(color)
        dest?.writeFloat(opacity)
    }

    constructor(
        parcel: Parcel?
    ) : this() {
        if (parcel != null) {

            setPercent(
                parcel.readInt()
            )

            setColor(
                parcel.readInt()
            )

            setOpacity(
                parcel.readFloat()
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Outline> {

        override fun createFromParcel(source: Parcel): Outline =
            Outline(source)

        override fun newArray(size: Int): Array<Outline?> =
            arrayOfNulls(size)
    }
}
