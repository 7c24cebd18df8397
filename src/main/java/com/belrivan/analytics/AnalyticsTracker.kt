package com.belrivan.analytics

import android.util.Log

/** Logs analytics events; no analytics service is linked, so they go to the log. */
object AnalyticsTracker {
    private const val TAG = "Analytics"

    fun logEvent(event: AnalyticsEvent) {
        Log.i(TAG, event.name)
    }
}
