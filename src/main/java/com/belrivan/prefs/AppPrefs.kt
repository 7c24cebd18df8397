/*
 * Persists app settings as typed properties over the shared VApp preferences. Each getter reads
 * one key with a fallback default, and each setter writes that key and commits at once. Enum-like
 * values are stored as strings and converted back on read: the language by its code, the wallpaper
 * mode by its constant name and the subscription plan by its subId.
 */
package com.belrivan.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.belrivan.VApp
import com.belrivan.filter.LanguageType
import com.belrivan.ui.screens.main.home.WallpaperMode
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan

/**
 * The lint suppression covers the commit() calls, which write to disk before returning instead of
 * queuing the write as apply() would. The Boolean result of each commit is dropped.
 */
@SuppressLint("ApplySharedPref")
object AppPrefs {
    private val preferences: SharedPreferences = VApp.preferences

    var language: LanguageType
        get() {
            val languageCode = preferences.getString(LANGUAGE_, null)
            // A missing key and a code that fromCode maps to null both fall back to ENGLISH, so
            // this getter never returns null.
            return (if (languageCode != null) LanguageType.fromCode(languageCode) else null) ?: LanguageType.ENGLISH
        }
        set(value) {
            preferences.edit()
                    .putString(LANGUAGE_, value.code)
                    .commit()
        }

    var isVideoTutorial: Boolean
        get() = preferences.getBoolean(VIDEO_TUTORIAL_, false)
        set(value) {
            preferences.edit().putBoolean(VIDEO_TUTORIAL_, value).commit()
        }

    /**
     * If the key is missing, this defaults to LOOP. A stored string that is not a WallpaperMode
     * constant name makes valueOf throw IllegalArgumentException.
     */
    var voomieOption: WallpaperMode
        get() = WallpaperMode.valueOf(preferences.getString(VOOMIE_OPTION, WallpaperMode.LOOP.name)
                ?: WallpaperMode.LOOP.name)
        set(value) {
            preferences.edit().putString(VOOMIE_OPTION, value.name).commit()
        }

    /**
     * A missing key yields an empty set. The getter returns a copy made by toMutableSet, so
     * changing the returned set does not change stored data until it is assigned back through the
     * setter.
     */
    var storedSet: MutableSet<String>?
        get() = preferences.getStringSet(SET_, mutableSetOf())?.toMutableSet()
        set(set) {
            // Per SharedPreferences, putting a null set removes the key, so the next read returns
            // an empty set.
            preferences.edit().putStringSet(SET_, set).commit()
        }

    var isOn: Boolean
        get() = preferences.getBoolean(ON_, false)
        set(value) {
            preferences.edit().putBoolean(ON_,value).commit()
        }

    /**
     * Boolean to detect whether the app is a premium version.
    */
    var isPremiumVersion: Boolean
        get() = preferences.getBoolean(IS_PREMIUM_VERSION, false)
        set(`var`) {
            preferences.edit().putBoolean(IS_PREMIUM_VERSION,`var`).commit()
        }

    /**
     * Most recent subscription type, stored by its id.
    */
    var currentSubscriptionType: SubscriptionPlan?
        get() = SubscriptionPlan.fromSubId(preferences.getString(CURRENT_SUBSCRIPTION_TYPE, null))
        set(`var`) {
            // A null plan writes a null string, which SharedPreferences treats as removing the
            // key, so the getter then passes null to fromSubId.
            preferences.edit().putString(CURRENT_SUBSCRIPTION_TYPE, `var`?.subId).commit()
        }

    var currentPurchaseToken: String?
        get() = preferences.getString(CURRENT_PURCHASE_TOKEN, null)
        set(`var`) {
            preferences.edit().putString(CURRENT_PURCHASE_TOKEN,`var`).commit()
        }

    var isAdsTimerOn: Boolean
        get() = preferences.getBoolean(IS_ADS_TIMER_ON, true)
        set(value) {
            preferences.edit().putBoolean(IS_ADS_TIMER_ON, value).commit()
        }

    var adsLastTimeInterval: Long
        get() = preferences.getLong(ADS_LAST_TIME_INTERVAL, 0)
        set(value) {
            preferences.edit().putLong(ADS_LAST_TIME_INTERVAL,value).commit()
        }

    private const val LANGUAGE_ = "LANGUAGE_"
    private const val VIDEO_TUTORIAL_ = "VIDEO_TUTORIAL_"
    private const val VOOMIE_OPTION = "VOOMIE_OPTION_"
    private const val SET_ = "SET_"
    private const val ON_ = "ON_"
    private const val IS_PREMIUM_VERSION = "IS_PREMIUM_VERSION"
    private const val CURRENT_SUBSCRIPTION_TYPE = "CURRENT_SUBSCRIPTION_TYPE"
    private const val CURRENT_PURCHASE_TOKEN = "CURRENT_PURCHASE_TOKEN"
    private const val IS_ADS_TIMER_ON = "IS_ADS_TIMER_ON"
    private const val ADS_LAST_TIME_INTERVAL = "ADS_LAST_TIME_INTERVAL"
}
