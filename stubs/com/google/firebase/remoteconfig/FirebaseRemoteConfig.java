package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Remote Config (a config service, not rebuilt). The "server" values come
 * from setServerValues (none by default); fetchAndActivate fetches them, at most once per
 * minimum fetch interval, and activates a fetched set not yet active. Getters read the active
 * value, else the default, else the type's default.
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;
    private static volatile Map<String, String> server = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetch = -1;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Test hook: the values the server holds; null makes fetches fail (server unreachable). */
    public static void setServerValues(Map<String, ?> values) {
        server = values == null ? null : strings(values);
    }

    /** Test hook: a fresh instance and an empty server. */
    public static synchronized void reset() {
        instance = null;
        server = new HashMap<>();
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return done();
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(strings(defaults));
        return done();
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (lastFetch < 0 || now - lastFetch >= settings.getMinimumFetchIntervalInSeconds() * 1000) {
                    Map<String, String> values = server;
                    if (values == null) {
                        // A failed fetch is a plain IOException here. Firebase Remote Config fails
                        // the task with a FirebaseRemoteConfigException subclass, so code that
                        // checks the exception type sees something else in this stub.
                        task.setException(new IOException("Remote Config server unreachable"));
                        return;
                    }
                    fetched = new HashMap<>(values);
                    lastFetch = now;
                }
                boolean activated = fetched != null;
                if (activated) {
                    active = fetched;
                    fetched = null;
                }
                task.setResult(activated);
            }
        });
        return task;
    }

    public String getString(String key) {
        return get(key, v -> v, "");
    }

    public boolean getBoolean(String key) {
        return get(key, v -> TRUE.matcher(v).matches() ? Boolean.TRUE : FALSE.matcher(v).matches() ? Boolean.FALSE : null, false);
    }

    public long getLong(String key) {
        return get(key, v -> {
            try {
                return Long.valueOf(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }, 0L);
    }

    public double getDouble(String key) {
        return get(key, v -> {
            try {
                return Double.valueOf(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }, 0.0);
    }

    private synchronized <T> T get(String key, Function<String, T> parse, T fallback) {
        for (Map<String, String> source : List.of(active, defaults)) {
            String value = source.get(key);
            T parsed = value == null ? null : parse.apply(value);
            if (parsed != null) {
                return parsed;
            }
        }
        return fallback;
    }

    private static Map<String, String> strings(Map<String, ?> values) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v));
        }
        return out;
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
