package com.google.android.play.core.appupdate;

import android.content.Context;

/** Stand-in for Play Core's AppUpdateManagerFactory. */
public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        // The context is ignored here, while Play Core's factory uses it to reach the Play Store.
        return new AppUpdateManager();
    }
}
