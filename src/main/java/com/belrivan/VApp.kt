package com.belrivan

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class VApp : Application() {

    private var resumedActivities = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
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
