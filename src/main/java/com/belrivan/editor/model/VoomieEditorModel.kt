/*
 * Gathers a whole edit session: the active filter, the edited clip's path, the optional source
 * make model, and the lists of text, gif and doodle overlays. writeToParcel writes these in a
 * fixed sequence, and CREATOR reads them back in the same sequence, rebuilding each overlay
 * through its own creator. A new field must therefore go into both at the same place.
 */
package com.belrivan.editor.model

import android.os.Parcel
import android.os.Parcelable
import com.belrivan.model.VoomieMakeModel
import com.belrivan.filter.FilterType

data class VoomieEditorModel(
        var currentFilterType: FilterType = FilterType.NONE,
        var editedVoomiePath:String? = null,
        var voomieMakeModel: VoomieMakeModel? = null,
        val texts: MutableList<TextModel> = mutableListOf(),
        val gifs: MutableList<GifModel> = mutableListOf(),
        val doodles: MutableList<DoodleModel> = mutableListOf()
): Parcelable {
    /**
     * Runs after every constructor call, so an editedVoomiePath left null becomes the make model's
     * path, or stays null without one.
     */
    init {
        editedVoomiePath = editedVoomiePath ?: voomieMakeModel?.voomiePath
    }

    /**
     * Always follows the make model's path, so it can differ from editedVoomiePath once an edited
     * path is set.
     */
    val voomieMakeModelPath: String? get() = voomieMakeModel?.voomiePath

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Stored by enum name, which FilterType.valueOf turns back on read; for example, NONE
        // travels as the string "NONE".
        out.writeString(currentFilterType.name)
        out.writeString(editedVoomiePath)

        // A 0 or 1 marker comes before the make model, so the reader knows whether its fields
        // follow.
        if (voomieMakeModel == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            voomieMakeModel!!.writeToParcel(out, flags)
        }

        // Each list is written as a count followed by its items; for example, two texts become 2
        // followed by both texts' fields.
        out.writeInt(texts.size)
        texts.forEach { it.writeToParcel(out, flags) }

        out.writeInt(gifs.size)
        gifs.forEach { it.writeToParcel(out, flags) }

        out.writeInt(doodles.size)
        doodles.forEach { it.writeToParcel(out, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VoomieEditorModel> {
            override fun createFromParcel(parcel: Parcel): VoomieEditorModel {
                val currentFilterType = FilterType.valueOf(parcel.readString())
                val editedVoomiePath = parcel.readString()
                var voomieMakeModel: VoomieMakeModel? = null
                if (parcel.readInt() != 0) {
                    voomieMakeModel = VoomieMakeModel.CREATOR.createFromParcel(parcel)
                }
                val texts = mutableListOf<TextModel>()
                // One size variable is reused for all three counts, and each count is read just
                // before its own items, matching the write order.
                var size = parcel.readInt()
                for (i in 0 until size) {
                    texts.add(TextModel.CREATOR.createFromParcel(parcel))
                }
                val gifs = mutableListOf<GifModel>()
                size = parcel.readInt()
                for (i in 0 until size) {
                    gifs.add(GifModel.CREATOR.createFromParcel(parcel))
                }
                val doodles = mutableListOf<DoodleModel>()
                size = parcel.readInt()
                for (i in 0 until size) {
                    doodles.add(DoodleModel.CREATOR.createFromParcel(parcel))
                }
                return VoomieEditorModel(currentFilterType, editedVoomiePath, voomieMakeModel, texts, gifs, doodles)
            }

            override fun newArray(size: Int): Array<VoomieEditorModel?> = arrayOfNulls(size)
        }
    }
}
