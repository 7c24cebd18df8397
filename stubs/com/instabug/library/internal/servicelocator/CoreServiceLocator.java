// Stand-in for the Instabug host SDK's core service locator: only the named preferences files.
package com.instabug.library.internal.servicelocator;

import android.content.Context;
import android.content.SharedPreferences;

public class CoreServiceLocator {

    public static SharedPreferences getInstabugSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
