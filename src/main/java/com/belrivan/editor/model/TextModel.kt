/*
 * Describes a text overlay by its timing, font asset path, position and rendered bitmap path, and
 * round-trips these through a Parcel. The attached style is left out, so a restored model always
 * has style null.
 */
package com.belrivan.editor.model

import android.os.Parcel
import android.os.Parcelable
import app.shape.Style

data class TextModel(
        var startTime: Float = 0F,
        var endTime: Float = 1F,
        var fontAssetsPath:String = "",
        var xPos:Float = 0F,
        var yPos:Float = 0F,
        var textBitmapFilePath:String = ""
): Parcelable {
    /**
     * The write order is two floats, a string, two floats and a string. createFromParcel mirrors
     * this order, so a float and a string must never trade places.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(startTime)
        out.writeFloat(endTime)
        out.writeString(fontAssetsPath)
        out.writeFloat(xPos)
        out.writeFloat(yPos)
        out.writeString(textBitmapFilePath)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextModel> {
            override fun createFromParcel(parcel: Parcel): TextModel {
                return TextModel(
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readString(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<TextModel?> = arrayOfNulls(size)
        }
    }

    // Not parcelled and not part of equality.
    var style:Style? = null
}
