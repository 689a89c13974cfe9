package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt): logged events and user
 * properties are kept in static collections; the app instance id is made once per install and
 * kept in the app's SharedPreferences.
 */
public class FirebaseAnalytics {
    public static final List<Event> events = new ArrayList<>();
    public static final Map<String, String> userProperties = new HashMap<>();
    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * Events are only copied into the static list. The name and parameters go unchecked here,
     * while Firebase Analytics validates event names and parameter counts and lengths, and drops
     * whatever breaks its limits before anything is sent.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
    }

    public Task<String> getAppInstanceId() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences prefs = context.getSharedPreferences("firebase_analytics", 0);
            String id = prefs.getString("app_instance_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("app_instance_id", id).apply();
            }
            task.setResult(id);
        });
        return task;
    }

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
