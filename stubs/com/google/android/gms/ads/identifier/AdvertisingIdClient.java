package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' advertising id client (not rebuilt): the id is made once per
 * install and kept in the app's SharedPreferences; limit-ad-tracking is off unless a test turns
 * it on, and then the id reads as zeros. Like the real client it refuses the main thread.
 */
public class AdvertisingIdClient {
    private static volatile boolean limitAdTracking;

    /** Test hook: the user's "opt out of ads personalisation" setting. */
    public static void setLimitAdTrackingEnabled(boolean enabled) {
        limitAdTracking = enabled;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        // The id is kept per app here; Play services holds one id shared by all apps on the
        // device.
        SharedPreferences prefs = context.getSharedPreferences("gms_advertising_id", 0);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        boolean limited = limitAdTracking;
        return new Info(limited ? "00000000-0000-0000-0000-000000000000" : id, limited);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
