/*
 * Wraps one Int so it can pass through a Parcel. writeToParcel and the Parcel constructor each
 * handle that single int, and CREATOR rebuilds instances from it.
 */
package app.shape

import android.os.Parcel
import android.os.Parcelable

class ParcelableValue : Parcelable {
    var value: Int = 0

    constructor()

    /**
     * A null parcel leaves value at 0.
     */
    constructor(parcel: Parcel?) : this() {
        parcel?.apply {
            value = readInt()
        }
    }

    fun copy(): ParcelableValue {
        return ParcelableValue().also { it.value = value }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeInt(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableValue> = object : Parcelable.Creator<ParcelableValue> {
            override fun createFromParcel(source: Parcel): ParcelableValue {
                return ParcelableValue(source)
            }

            override fun newArray(size: Int): Array<ParcelableValue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
