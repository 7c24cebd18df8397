/*
 * Carries the menu count, visibility and two radii through a Parcel. writeToParcel and the Parcel
 * constructor must handle the four fields in the same order, since values are read back by
 * position.
 */
package com.cleveroad.fingers_layout.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class MenuSettings : Parcelable {

    var count = 0
    var visible = true
    /**
     * The radii can be set only inside this class, so callers keep the defaults 50 and 37.5 unless
     * a parcel supplies others.
     */
    var maxRadius = 50f
        private set
    var minRadius = 37.5f
        private set

    constructor() { }

    constructor(parcel: Parcel?) : this() {
        if (parcel != null) {
            count = parcel.readInt()
            // Visibility is stored as an int: 1 reads as true, and any other value reads as false.
            visible = parcel.readInt() == 1
            maxRadius = parcel.readFloat()
            minRadius = parcel.readFloat()
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeInt(count)
            parcel.writeInt(if (visible) 1 else 0)
            parcel.writeFloat(maxRadius)
            parcel.writeFloat(minRadius)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MenuSettings> = object : Parcelable.Creator<MenuSettings> {
            override fun createFromParcel(source: Parcel): MenuSettings = MenuSettings(source)
            override fun newArray(size: Int): Array<MenuSettings?> = arrayOfNulls(size)
        }
    }
}
