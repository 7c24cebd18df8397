// Stand-in for the Giphy SDK's GIF view: an ImageView that shows the media's GIF through Glide
// (animated when Glide can decode it).
package com.giphy.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.giphy.sdk.core.models.Media

class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    private var current: Media? = null

    val media: Media?
        get() = current

    fun setMedia(media: Media?) {
        current = media
        Glide.with(context.applicationContext).load(media?.images?.original?.gifUrl).into(this)
    }
}
