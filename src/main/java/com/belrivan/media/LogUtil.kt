package com.belrivan.media

import android.os.Build
import android.util.Log
import java.util.regex.Pattern

/**
 * Stack-trace lookup that gives the default tag for logInfo and logWarning.
 */
object LogUtil {
    private var callerLocation: String? = ""

    // Walks up the stack from the logging call, skipping frames located in CommonFunctions.
    private fun getCallerName(pos: Int): String {
        var index = pos
        var className: String
        do {
            // The +2 skips this function's frame and the frame that evaluated the default tag, so
            // index 0 is the code that called the logger.
            className = Throwable().stackTrace[index + 2].className
            // Trailing "$1", "$2$3" suffixes are removed, so lambdas and inner classes report
            // their outer class.
            val matcher = Pattern.compile("(\\$\\d+)+$").matcher(className)
            if (matcher.find()) {
                className = matcher.replaceAll("")
            }
            // Drops everything up to the first dot, so "com.belrivan.media.Foo" becomes
            // "belrivan.media.Foo".
            className = className.substring(className.indexOf('.') + 1)
            callerLocation =
                (("(" + Throwable().stackTrace[index + 2].fileName) + ":" + Throwable().stackTrace[index + 2].lineNumber + ")")
            index++
        } while (callerLocation!!.contains("CommonFunctions"))
        // Android before N rejects log tags longer than 23 characters.
        if (className.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) className = className.substring(
            0,
            23
        )
        return className
    }

    fun logDebug(exception: Exception? = null, pos: Int = 0, tag: String = getCallerName(pos), message: () -> String) {
        Log.d(tag, message(), exception)
    }

    fun logError(exception: Throwable? = null, pos: Int = 0, tag: String = getCallerName(pos), message: () -> String) {
        Log.e(tag, message(), exception)
    }

    fun logInfo(exception: Exception? = null, pos: Int = 0, tag: String = getCallerName(pos), message: () -> String) {
        // Intentionally empty: no log output is produced.
    }

    fun logWarning(exception: Exception? = null, pos: Int = 0, tag: String = getCallerName(pos), message: () -> String) {
        // Intentionally empty: no log output is produced.
    }
}
