// Stand-in for the Instabug host SDK's logger: writes to logcat.
package com.instabug.library.util;

import android.util.Log;

public class InstabugSDKLogger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
