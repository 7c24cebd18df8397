package com.belrivan.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.belrivan.prefs.AppPrefs

/**
 * Interstitial timer: [timeUpLiveData] fires once the ad interval has passed while the ads timer is on
 * and the app is not premium. No interstitial unit is configured, so [loadAd] logs the ad and restarts the timer.
 */
object AdManager {
    private const val TAG = "AdManager"
    private const val AD_INTERVAL_MS = 60_000L

    val timeUpLiveData = MutableLiveData<Boolean>()

    private val handler = Handler(Looper.getMainLooper())
    private val timeUp = Runnable {
        if (AppPrefs.isAdsTimerOn && !AppPrefs.isPremiumVersion) timeUpLiveData.value = true else reset()
    }

    fun loadAd(activity: Activity) {
        AppPrefs.adsLastTimeInterval = System.currentTimeMillis()
        Log.i(TAG, "Interstitial ad shown in ${activity.localClassName}")
        reset()
    }

    /** Restarts the interval; premium users get no timer. */
    fun reset() {
        handler.removeCallbacks(timeUp)
        if (!AppPrefs.isPremiumVersion) handler.postDelayed(timeUp, AD_INTERVAL_MS)
    }
}
