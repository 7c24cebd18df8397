package com.belrivan

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.belrivan.ads.AdManager
import com.belrivan.prefs.AppPrefs
import androidx.fragment.app.FragmentManager
import com.google.firebase.FirebaseApp

class VApp : Application() {

    private var resumedActivities = 0

    /** The interstitial timer; none for premium users. */
    val adManager: AdManager?
        get() = if (AppPrefs.isPremiumVersion) null else AdManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Options come from the app's resources (firebase_core.xml); Crashlytics needs the default app.
        FirebaseApp.initializeApp(this)
        AdManager.reset()
        // A fragment's view is destroyed before the next one's is created, as the screens that
        // hand overlay views between them expect.
        FragmentManager.enableNewStateManager(false)
    }

    fun incrementActivities() {
        resumedActivities++
    }

    fun decrementActivities() {
        resumedActivities--
    }

    companion object {
        lateinit var instance: VApp
            private set

        val preferences: SharedPreferences
            get() = instance.getSharedPreferences("voomie_prefs", Context.MODE_PRIVATE)
    }
}
