/*
 * Wraps a single integer index so it can travel through a Parcel. The Parcel constructor reads
 * back the one int that writeToParcel writes, so the two must stay in step.
 */
package com.cleveroad.fingers_layout.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Holds index state.
 */
@SuppressLint("ParcelCreator")
internal class IndexState : Parcelable {

    var index = 0

    constructor() {
    }

    /**
     * A null parcel leaves index at its default of 0.
     */
    constructor(parcel: Parcel?) : this() {
        if (parcel != null) {
            index = parcel.readInt()
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeInt(index)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<IndexState> = object : Parcelable.Creator<IndexState> {
            override fun createFromParcel(source: Parcel): IndexState = IndexState(source)
            override fun newArray(size: Int): Array<IndexState?> = arrayOfNulls<IndexState>(size)
        }
    }
}
