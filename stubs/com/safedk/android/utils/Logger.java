package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's logger (SDK monitoring instrumentation, not rebuilt): writes to logcat. */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
