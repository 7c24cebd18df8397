package com.belrivan.util

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.voomie.videolivewallpaper.R

/**
 * Reports an exception to Firebase Crashlytics.
 *
 * The exception's message is wrapped in a custom text. Nothing is reported
 * when [context] is null.
 *
 * @param throwable The exception to report
 * @param context Context used to resolve the message text
 *
 * Example usage:
 * ```kotlin
 * try {
 *     // Some operation that might throw an exception
 * } catch (e: Exception) {
 *     reportException(e, context)
 * }
 * ```
 */
fun reportException(throwable: Throwable, context: Context?) {
    // Only the message goes to Crashlytics, inside a new Throwable, so the recorded stack trace is
    // this call site's and not the original exception's.
    context?.run {
        FirebaseCrashlytics
            .getInstance()
            .recordException(Throwable(getString(R.string.crashlytics_exception, throwable.message)))
    }
}
