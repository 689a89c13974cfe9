package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (app analytics, not rebuilt). Logged events are
 * kept in a static list that a test or the console reads with getLoggedEvents.
 */
public class AppEventsLogger {
    public static class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return name + (valueToSum != null ? " " + valueToSum : "") + (parameters != null ? " " + parameters : "");
        }
    }

    private static final List<LoggedEvent> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    /**
     * The context is ignored and every logger shares one static list; the SDK's logger ties events
     * to the app and sends them to Facebook in batches.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(new LoggedEvent(eventName, null, null));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(new LoggedEvent(eventName, valueToSum, parameters == null ? null : new Bundle(parameters)));
    }

    private static void record(LoggedEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void clearLoggedEvents() {
        synchronized (events) {
            events.clear();
        }
    }
}
