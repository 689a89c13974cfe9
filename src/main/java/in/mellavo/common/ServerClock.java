/*
 * Estimates server time from one sync. A successful ping stores the server's "ts" with the
 * elapsedRealtime of that moment and the boot count, both in memory and in SharedPreferences.
 * getServerTime adds the seconds elapsed since then to the stored server time, and falls back to
 * NativeBridge.getSeconds when no sync is stored. Signs of a reboot clear the stored sync. init
 * must run first, since every method uses appContext.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import app.support.NativeBridge;

public class ServerClock {
    /**
     * -1 means not yet read from preferences; 0 means there is no usable sync.
     */
    private static long lastServerTime = -1;
    private static long lastElapsedTime = -1;
    private static int lastBootCount = -1;
    /**
     * Becomes true only after a successful parse; after that pingServer does nothing for the life
     * of the process, while failures leave it false so the next ping retries.
     */
    private static boolean synced = false;
    private static Context appContext;

    public static void pingServer() {
        if (!synced) {
            try {
                HashMap<String, String> data = new HashMap<>();
                JSONObject json = new JSONObject();
                json.put("c", "user");
                json.put("a", "ping");
                data.put("data", json.toString());

                RequestClient requestClient = new RequestClient("https://prod.gameserver.example/login/rest");
                RequestClient.setAppContext(appContext);

                ServerTimeListener listener = new ServerTimeListener();
                requestClient.setCallback(listener);
                requestClient.sendRequest("user", "ping", data);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }
    }

    /**
     * The first call loads the preferences, with defaults of 0, 0 and -1, and checks them for
     * staleness. Example: ts 1000 synced at 50,000 ms, now 80,000 ms, gives 1000 + (80 − 50) =
     * 1030. Each value is divided by 1000 separately, so 50,999 ms and 80,000 ms still give 30.
     */
    public static long getServerTime() {
        if (ServerClock.lastServerTime == -1 || lastElapsedTime == -1) {
            SharedPreferences preferences = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
            lastServerTime = preferences.getLong("last_synced_server_time", 0);
            lastElapsedTime = preferences.getLong("last_synced_elapsed_time", 0);
            lastBootCount = preferences.getInt("last_synced_boot_count", -1);
            resetIfStale();
        }

        if (lastServerTime == 0) return NativeBridge.getSeconds();

        // Last synced server time plus the seconds elapsed since that sync
        return lastServerTime + (SystemClock.elapsedRealtime() / 1000 - lastElapsedTime / 1000);
    }

    public static void init(Context appContext) {
        ServerClock.appContext = appContext;
    }

    /**
     * Clears the preferences, including the boot count, and stores zeros, so getServerTime returns
     * device seconds until a ping succeeds. The in-memory lastBootCount is kept.
     */
    public static void reset() {
        lastServerTime = 0;
        lastElapsedTime = 0;

        SharedPreferences.Editor editor = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).edit();
        editor.clear();
        editor.putLong("last_synced_server_time", lastServerTime);
        editor.putLong("last_synced_elapsed_time", lastElapsedTime);
        editor.apply();
    }

    // A stored elapsed time ahead of the current one means the device rebooted since the sync
    private static void resetIfStale() {
        // The boot counts are compared only when both are known; Settings gives -1 when the value
        // is absent.
        if (lastServerTime != -1 && lastElapsedTime != -1) {
            final long currentElapsedTime = SystemClock.elapsedRealtime();
            final int currentBootCount = currentBootCount();
            if (lastElapsedTime > currentElapsedTime
                    || (lastBootCount != -1 && currentBootCount != -1 && lastBootCount != currentBootCount)) reset();
        }
    }

    private static int currentBootCount() {
        return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * "ts" is read as a string and parsed to a long. If parsing fails, nothing has been assigned
     * yet and synced stays false. The preferences are cleared before the three new values are
     * written.
     */
    public static class ServerTimeListener extends RequestClient.Callback {
        @Override
        void onSuccess(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                lastServerTime = Long.parseLong(obj.getString("ts"));
                lastElapsedTime = SystemClock.elapsedRealtime();
                lastBootCount = currentBootCount();

                SharedPreferences.Editor editor = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).edit();
                editor.clear();
                editor.putLong("last_synced_server_time", lastServerTime);
                editor.putLong("last_synced_elapsed_time", lastElapsedTime);
                editor.putInt("last_synced_boot_count", lastBootCount);
                editor.apply();

                synced = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }

        @Override
        void onError(VolleyError e) {}
    }
}
