// Stand-in for the Instabug host SDK's entry point: only the members the APM module calls.
// This app never builds the host SDK, so it reports itself unbuilt and the host hands the
// APM module its context through ServiceLocator.setContext instead.
package com.instabug.library;

import android.content.Context;

import androidx.annotation.Nullable;

public class Instabug {

    public static boolean isBuilt() {
        return false;
    }

    @Nullable
    public static Context getApplicationContext() {
        return null;
    }
}
