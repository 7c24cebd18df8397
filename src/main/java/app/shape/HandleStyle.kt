/*
 * Holds a handle's type, visibility and size as parcelable state, changed only through its
 * setters, copy and the parcel constructor. writeToParcel and the Parcel constructor must keep the
 * same field order: type, visibility as 1 or 0, width, height.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable

class HandleStyle() : Parcelable {

    var type = 0
        private set

    var isVisible = true
        private set

    var width = 0f
        private set

    var height = 0f
        private set

    fun copy(): HandleStyle {
        return HandleStyle().also {
            it.type = type
            it.isVisible = isVisible
            it.width = width
            it.height = height
        }
    }

    fun setSize(
        size: Float
    ) {
        // Width and height both come from one size. For size 30, width is 20 and height is 15.
        width = size / 1.5f
        height = size / 2
    }

    fun setVisible(
        visible: Boolean
    ) {
        this.isVisible = visible
    }

    fun setType(
        type: Int
    ) {
        this.type = type
    }

    override fun writeToParcel(
        dest: Parcel?,
        flags: Int
    ) {
        dest?.writeInt(type)
        dest?.writeInt(if (isVisible) 1 else 0)
        dest?.writeFloat(width)
        dest?.writeFloat(height)
    }

    constructor(
        parcel: Parcel?
    ) : this() {
        // A null parcel leaves the defaults: type 0, visible, and zero width and height.
        if (parcel != null) {
            setType(
                parcel.readInt()
            )

            setVisible(
                parcel.readInt() == 1
            )

            width = parcel.readFloat()
            height = parcel.readFloat()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HandleStyle> {

        override fun createFromParcel(source: Parcel): HandleStyle =
            HandleStyle(source)

        override fun newArray(size: Int): Array<HandleStyle?> =
            arrayOfNulls(size)
    }
}
