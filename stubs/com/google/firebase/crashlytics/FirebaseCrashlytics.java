package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not rebuilt): recorded exceptions,
 * log lines, custom keys and the user id are kept in static fields.
 */
public class FirebaseCrashlytics {
    public static final List<Throwable> exceptions = new ArrayList<>();
    public static final List<String> logs = new ArrayList<>();
    public static final Map<String, String> customKeys = new HashMap<>();
    public static volatile String userId;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        // No limit here; Crashlytics keeps at most 64 custom keys.
        customKeys.put(key, value);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
