// Stand-in for the Instabug host SDK's settings: only the app token, which this app does not have
// because the host SDK is never built with one here.
package com.instabug.library.settings;

import androidx.annotation.Nullable;

public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getAppToken() {
        return null;
    }
}
