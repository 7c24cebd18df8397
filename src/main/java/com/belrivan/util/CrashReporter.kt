package com.belrivan.util

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Records a handled exception in Crashlytics as it is (callers already word the message). */
object CrashReporter {
    fun report(throwable: Throwable, context: Context?) {
        context ?: return
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
