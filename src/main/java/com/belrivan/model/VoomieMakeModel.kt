/*
 * Holds a source path, an output path, a time range in seconds, crop and container sizes, speed
 * and playback flags, and passes them between Android components as a Parcelable. writeToParcel
 * and createFromParcel handle the same seventeen fields in the same order. Booleans are stored as
 * 0 or 1 ints and the speed is stored by enum name.
 */
package com.belrivan.model

import android.os.Parcel
import android.os.Parcelable

data class VoomieMakeModel(
    var path: String = "",
    var voomiePath : String = "",
    var duration: Long = 0L,
    var startInSec: Float = 0f,
    var endInSec: Float = 0f,
    var voomieHeight: Int = 0,
    var voomieWidth: Int = 0,
    var startCropX: Int = 0,
    var containerWidth: Int = 0,
    var containerHeight: Int = 0,
    var startCropY: Int = 0,
    var isMute: Boolean = true,
    var isChanged: Boolean = false,
    var hasAudio: Boolean = false,
    var speed: Speed = Speed.NORMAL_SPEED,
    var voomieDuration: Long = 0L,
    var reverse: Boolean = false
) : Parcelable {

    /**
     * videoFactor and audioFactor are reciprocal, e.g. DOUBLE_NORMAL_SPEED scales video by 0.5 and
     * audio by 2, which matches its speedFactor of 2.
     */
    enum class Speed(
        val videoFactor: Float,
        val audioFactor: Float,
        val speedFactor: Float
    ) {
        DOUBLE_NORMAL_SPEED(0.5f, 2f,2f),
        HALF_NORMAL_SPEED(2f, 0.5f, 0.5f),
        NORMAL_SPEED(1f, 1f, 1f);

    }

    companion object CREATOR : Parcelable.Creator<VoomieMakeModel> {
        /**
         * Reads the fields in writeToParcel's order. A null string throws on the non-null
         * assertion, and an unknown speed name throws in valueOf.
         */
        override fun createFromParcel(parcel: Parcel): VoomieMakeModel {
            return VoomieMakeModel(
                path = parcel.readString()!!,
                voomiePath = parcel.readString()!!,
                duration = parcel.readLong(),
                startInSec = parcel.readFloat(),
                endInSec = parcel.readFloat(),
                voomieHeight = parcel.readInt(),
                voomieWidth = parcel.readInt(),
                startCropX = parcel.readInt(),
                containerWidth = parcel.readInt(),
                containerHeight = parcel.readInt(),
                startCropY = parcel.readInt(),
                isMute = parcel.readInt() != 0,
                isChanged = parcel.readInt() != 0,
                hasAudio = parcel.readInt() != 0,
                speed = Speed.valueOf(parcel.readString()!!),
                voomieDuration = parcel.readLong(),
                reverse = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<VoomieMakeModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A new field must be written here and read in createFromParcel at the same position, or every
     * later field is misread.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeString(voomiePath)
        out.writeLong(duration)
        out.writeFloat(startInSec)
        out.writeFloat(endInSec)
        out.writeInt(voomieHeight)
        out.writeInt(voomieWidth)
        out.writeInt(startCropX)
        out.writeInt(containerWidth)
        out.writeInt(containerHeight)
        out.writeInt(startCropY)
        out.writeInt(if (isMute) 1 else 0)
        out.writeInt(if (isChanged) 1 else 0)
        out.writeInt(if (hasAudio) 1 else 0)
        // Stored by name, so reordering the enum constants does not change what is read back.
        out.writeString(speed.name)
        out.writeLong(voomieDuration)
        out.writeInt(if (reverse) 1 else 0)
    }
}
