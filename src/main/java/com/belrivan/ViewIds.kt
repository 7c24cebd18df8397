package com.belrivan

import com.voomie.videolivewallpaper.R

/** View ids under the names the screens use (aliases of R.id). */
object ViewIds {
    @JvmField val adView = R.id.adView
    @JvmField val bAddGif = R.id.bAddGif
    @JvmField val bCreate = R.id.bCreate
    @JvmField val bPreview = R.id.bPreview
    @JvmField val cardViewFilterRect = R.id.cardViewFilterRect
    @JvmField val drawerLayout = R.id.drawerLayout
    @JvmField val fingersLayout = R.id.fingersLayout
    @JvmField val flContainer = R.id.flContainer
    @JvmField val getPremiumText = R.id.tvGetPremium
    @JvmField val ivFilterPreview = R.id.ivFilterPreview
    @JvmField val ivMarker = R.id.ivMarker
    @JvmField val ivPreview = R.id.ivPreview
    @JvmField val ivSelectedCheck = R.id.ivSelectedCheck
    @JvmField val llGifsOptions = R.id.llGifsOptions
    @JvmField val llThumbnails = R.id.llThumbnails
    @JvmField val premiumButton = R.id.premiumButton
    @JvmField val premiumIcon = R.id.ivPremium
    @JvmField val rgMode = R.id.rgMode
    @JvmField val swActivate = R.id.swActivate
    @JvmField val toolbar = R.id.toolbar
    @JvmField val tvActionDone = R.id.tvActionDone
    @JvmField val tvBestValue = R.id.tvBestValue
    @JvmField val tvFilterName = R.id.tvFilterName
    @JvmField val tvLibrary = R.id.tvLibrary
    @JvmField val tvPlanSelection = R.id.tvPlanSelection
    @JvmField val tvPlanTitle = R.id.tvPlanTitle
    @JvmField val tvToolbarTitle = R.id.tvToolbarTitle
    @JvmField val videoSequenceView = R.id.videoSequenceView
}
