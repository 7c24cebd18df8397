package com.belrivan

import com.voomie.videolivewallpaper.R

/** Styleable arrays under the names the views use (aliases of R.styleable). */
object StyleableIds {
    @JvmField val VideoSequenceView: IntArray = R.styleable.VideoSequenceView
}
