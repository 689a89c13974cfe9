/*
 * Estimates server time on the device by anchoring one server timestamp to the monotonic
 * elapsedRealtime clock and adding the seconds that have passed since. fetchServerTime sends a
 * user/ping request through Controller. The nested handler stores the returned "ts", the elapsed
 * time and the boot count both in static fields and in shared preferences. getCurrentTime reloads
 * that anchor lazily, drops it if it belongs to another boot, and falls back to the local clock
 * when no anchor exists. init must supply the context first.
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

public class PSServerTime {
    /**
     * -1 means the value has not been read from preferences yet; 0 after loading means no anchor
     * is stored.
     */
    private static long lastServerSyncTime = -1;
    private static long lastSyncedElapseTime = -1;
    private static int lastSyncedBootCount = -1;
    private static Context context = null;
    /**
     * Set only by a successful response, so a failed ping lets a later call try again; once true,
     * further calls send nothing.
     */
    private static boolean fetched = false;
    public static void init(Context act) {
        context = act;
    }

    public static void fetchServerTime() {
        if(!fetched) {
            try {
                String c = "user";
                String a = "ping";
                HashMap<String, String> data = new HashMap<String, String>();
                JSONObject d = new JSONObject();

                d.put("c", c);
                d.put("a", a);

                data.put("data", d.toString());

                Controller syncController = new Controller("https://prod.gamestudio.example/login/rest");
                Controller.setContext(context);

                // For success and failure responses
                PSServerTimeResponseHandler serverTimeResponseHandler = new PSServerTimeResponseHandler();
                syncController.setServerRespHandlerObject(serverTimeResponseHandler);
                syncController.sendHttpRequest(c, a, data);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }

    }

    /**
     * Returns seconds, since elapsed milliseconds are divided by 1000 before being added to the
     * stored timestamp. Example: an anchor of ts 1000 taken at elapsed 50,000 ms, read at elapsed
     * 62,500 ms, gives 1000 + 62 - 50 = 1012.
     */
    public static long getCurrentTime() {
        if(lastServerSyncTime == -1 || lastSyncedElapseTime == -1) {
            SharedPreferences spref = context.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
            lastServerSyncTime = spref.getLong("last_synced_server_time", 0);
            lastSyncedElapseTime = spref.getLong("last_synced_elapsed_time", 0);
            lastSyncedBootCount = spref.getInt("last_synced_boot_count", -1);

            // elapsedRealtime restarts at zero after a reboot. A stored elapsed value above the
            // current one, or another boot count, therefore means the anchor is stale.
            sanitizeServerTime();
        }
        // A zero anchor, meaning nothing was stored or resetTime ran, falls back to the local
        // timestamp from PSUtil.
        if (lastServerSyncTime == 0) {
            return PSUtil.getCurrentTimestamp();
        } else {
            return lastServerSyncTime + ((SystemClock.elapsedRealtime() / 1000) - (lastSyncedElapseTime / 1000));
        }
    }

    /**
     * clear() also drops the stored boot count, while the in-memory lastSyncedBootCount and
     * fetched stay as they were. This means a reset does not by itself make fetchServerTime send
     * again.
     */
    public static void resetTime() {
        lastServerSyncTime = 0;
        lastSyncedElapseTime = 0;

        SharedPreferences spref = context.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
        SharedPreferences.Editor sEditor = spref.edit();
        sEditor.clear();
        sEditor.putLong("last_synced_server_time", lastServerSyncTime);
        sEditor.putLong("last_synced_elapsed_time", lastSyncedElapseTime);
        sEditor.apply();
    }

    private static void sanitizeServerTime() {
        // Runs only once both values are loaded. A boot count of -1 on either side skips the boot
        // comparison and leaves only the elapsed-time test.
        if(lastServerSyncTime != -1 && lastSyncedElapseTime != -1) {
            int bootCount = currentBootCount();
            if(lastSyncedElapseTime > SystemClock.elapsedRealtime()
                    || (lastSyncedBootCount != -1 && bootCount != -1 && lastSyncedBootCount != bootCount)) {
                resetTime();
            }
        }
    }

    private static int currentBootCount() {
        // Gives -1 when the global boot count setting cannot be read.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    public static class PSServerTimeResponseHandler extends Controller.ServerResponseHandler {

        @Override
        void onSuccess(String getResponse) {
            try {
                // Set time code
                JSONObject obj = new JSONObject(getResponse);
                // A missing or non-numeric "ts" throws into the catch here, before any field or
                // preference changes, and leaves fetched false.
                lastServerSyncTime = Long.parseLong(obj.getString("ts"));
                lastSyncedElapseTime = SystemClock.elapsedRealtime();
                lastSyncedBootCount = currentBootCount();
                SharedPreferences spref = context.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
                SharedPreferences.Editor sEditor = spref.edit();
                // Clearing before writing leaves exactly these three keys in the preference file.
                sEditor.clear();
                sEditor.putLong("last_synced_server_time", lastServerSyncTime);
                sEditor.putLong("last_synced_elapsed_time", lastSyncedElapseTime);
                sEditor.putInt("last_synced_boot_count", lastSyncedBootCount);
                sEditor.apply();
                fetched = true;
            } catch (Exception err) {
                err.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + err.toString());
            }
        }

        /**
         * A failed request leaves fetched false and the stored anchor unchanged.
         */
        @Override
        void onFailure(VolleyError response) {

        }
    }
}
