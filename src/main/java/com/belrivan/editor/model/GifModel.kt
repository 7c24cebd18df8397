/*
 * Describes a GIF sticker on the clip: when it shows, where it sits, its angle and size, and the
 * local file it plays from. writeToParcel and CREATOR mirror each other field by field, so the
 * model survives a trip through a Parcel. The attached GifView stays outside both the parcel and
 * equality.
 */
package com.belrivan.editor.model

import android.os.Parcel
import android.os.Parcelable
import com.giphy.sdk.ui.views.GifView

data class GifModel (
        var startTime: Float = 0F,
        var endTime: Float = 1F,
        var xPos:Float = 0F,
        var yPos:Float = 0F,
        var angle:Float = 0F,
        var width:Float = 0F,
        var height:Float = 0F,
        var gifLocalPath:String? = null
):Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(startTime)
        out.writeFloat(endTime)
        out.writeFloat(xPos)
        out.writeFloat(yPos)
        out.writeFloat(angle)
        out.writeFloat(width)
        out.writeFloat(height)
        out.writeString(gifLocalPath)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GifModel> {
            // Rebuilds through the primary constructor by position, so each readFloat fills the
            // parameter written at the same step. A restored model starts with gifView null.
            override fun createFromParcel(parcel: Parcel): GifModel {
                return GifModel(
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<GifModel?> = arrayOfNulls(size)
        }
    }

    // View bound to this gif; not parcelled and not part of equality.
    var gifView: GifView? = null
}
