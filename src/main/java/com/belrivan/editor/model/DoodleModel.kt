/*
 * Holds a doodle overlay's timing, position, rotation and size, plus the path of its bitmap file,
 * and flattens these to a Parcel so the model can pass between Android components. The bound
 * ImageView is kept alongside but is neither parcelled nor compared.
 */
package com.belrivan.editor.model

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView

data class DoodleModel(
        var startTime: Float = 0F,
        var endTime: Float = 1F,
        var xPos:Float = 0F,
        var yPos:Float = 0F,
        var angle:Float = 0F,
        var width:Float = 0F,
        var height:Float = 0F,
        var doodleBitmapFilePath:String? = null
):Parcelable {
    /**
     * Writes the seven floats and then the path, in constructor order. createFromParcel reads them
     * back by position, so both sequences must stay in step or values land in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(startTime)
        out.writeFloat(endTime)
        out.writeFloat(xPos)
        out.writeFloat(yPos)
        out.writeFloat(angle)
        out.writeFloat(width)
        out.writeFloat(height)
        out.writeString(doodleBitmapFilePath)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DoodleModel> {
            override fun createFromParcel(parcel: Parcel): DoodleModel {
                return DoodleModel(
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<DoodleModel?> = arrayOfNulls(size)
        }
    }

    // View bound to this doodle; not parcelled and not part of equality.
    var imageView: ImageView? = null
}
