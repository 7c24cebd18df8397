package com.belrivan.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.belrivan.prefs.AppPrefs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.voomie.videolivewallpaper.R

/**
 * Interstitial timer: [timeUpLiveData] fires once the ad interval has passed while the ads timer is on
 * and the app is not premium. [loadAd] then loads an interstitial and shows it once it has loaded.
 */
object AdManager {
    private const val AD_INTERVAL_MS = 60_000L

    val timeUpLiveData = MutableLiveData<Boolean>()

    /** The interstitial being loaded or shown, held until it closes or fails to load. */
    var interstitial: InterstitialAd? = null
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val timeUp = Runnable {
        if (AppPrefs.isAdsTimerOn && !AppPrefs.isPremiumVersion) timeUpLiveData.value = true else reset()
    }

    fun loadAd(activity: Activity) {
        AppPrefs.adsLastTimeInterval = System.currentTimeMillis()
        interstitial = InterstitialAd(activity).apply {
            adUnitId = activity.getString(R.string.interstitial_ad_unit_id)
            adListener = object : AdListener() {
                override fun onAdLoaded() = show()
                override fun onAdClosed() = done()
                override fun onAdFailedToLoad(errorCode: Int) = done()
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    private fun done() {
        interstitial = null
        reset()
    }

    /** Restarts the interval; premium users get no timer. */
    fun reset() {
        handler.removeCallbacks(timeUp)
        if (!AppPrefs.isPremiumVersion) handler.postDelayed(timeUp, AD_INTERVAL_MS)
    }
}
