/*
 * Formats gameplay events as colon-joined strings, drops repeats, and delivers them either to the
 * host through GameBridge (sendTracking, sendLatencyTracking) or as a direct HTTP post built by
 * sendSyncTracking; forceUpdateTracking chooses between the host and HTTP paths using
 * GameBridge.isTrackingEnabled(). Almost all state is static, so the sentKeys dedupe map and the
 * trackId counter are shared by every caller. setContext must run before getInstance, which builds
 * the singleton and loads stored pending events, origin and counter from GameBridge's legacy
 * value. The static send methods do not need an instance.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.mediation.GameBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;
import in.mellavo.GameState;

public class TrackingManager {

    /**
     * Must be set through setContext before getInstance; getVersionCode reads the package manager
     * through it.
     */
    public static Context context;
    /**
     * Created lazily by getInstance, so loadTrackingData runs only while this is still null.
     */
    public static TrackingManager instance;
    /**
     * Filled by the constructor and refreshed by sendSyncTracking when GameBridge is not ready;
     * stays null if UserInfo has no context yet.
     */
    private static UserInfo userInfo;
    /**
     * Cached by sendSyncTracking whenever GameBridge.isReady() is true.
     */
    private static GameState session;
    /**
     * Zero means not yet read; getVersionCode fills it lazily.
     */
    private int versionCode = 0;

    private final static String ARRAY_KEY = "data";

    private final static String LAST_SYNC_KEY = "lastSync";
    /**
     * Last trackId handed out, kept in 0..9999 by nextTrackId and optionally restored from stored
     * data in loadTrackingData.
     */
    private static int trackingIndex;

    // key = event_type:data1:access1:data2:access2:data3:access3:screenX:param:seconds
    private static HashMap<String, Boolean> sentKeys = new HashMap<>();

    // Each tracking json object has the following format
    // { trackId: String, data: { data_key: data_value } }
    private static CopyOnWriteArrayList<JSONObject> pendingEvents;

    /**
     * Replaced with a new client on every sendSyncTracking call, so it holds only the most recent
     * one.
     */
    public static RequestClient tracker;

    /**
     * Identifier read from stored data, or drawn from NativeBridge.randomInt(1, 100000) when the
     * key is absent or loading fails.
     */
    private int origin = 0;

    /**
     * Pre-increments and then wraps, so from the initial 0 the ids run 1, 2, ... 9999, 0, 1; for
     * example, 9999 becomes 10000 % 10000 = 0.
     */
    private static int nextTrackId() {
        //it will keep number as 4 digit by mod it
        trackingIndex = (++trackingIndex) % 10000;
        return trackingIndex;
    }

    /**
     * UserInfo.getInstance throws when UserInfo has no context; the exception is only logged, and
     * userInfo stays null until sendSyncTracking loads it.
     */
    private TrackingManager() {
        try {
            userInfo = UserInfo.getInstance();
        } catch (Exception ex) {
            Log.i("wordsearch", "No tracking data yet");
        }
    }

    /**
     * Throws until setContext has been called; the first successful call creates the singleton and
     * loads its stored data, and later calls return the same object.
     */
    public static TrackingManager getInstance() throws Exception {
        if (context == null) {
            throw new Exception("Tracking context needs to be set before getting tracking object.");
        }
        if (instance == null) {
            instance = new TrackingManager();
            instance.loadTrackingData();
        }
        return instance;
    }

    /**
     * Rebuilds pendingEvents from the stored JSON's data array, wrapping each element as {
     * trackId, data } with a fresh id. Any exception sends control to the catch: an unparseable
     * string, a missing data array, or a lastSync value that getLong cannot read. The catch
     * replaces the list with an empty one and draws a new origin, so events parsed before the
     * failure are dropped.
     */
    private void loadTrackingData() {
        try {
            String jsonString = GameBridge.getLegacyValue("");

            JSONObject obj = new JSONObject(jsonString);
            JSONArray array = obj.getJSONArray(ARRAY_KEY);
            pendingEvents = new CopyOnWriteArrayList<>();
            for (int i = 0; i < array.length(); i++) {

                JSONObject trackingObject = new JSONObject()
                        .put("trackId", "" + nextTrackId())
                        .put("data", array.getJSONObject(i));
                pendingEvents.add(trackingObject);
            }

            // load a sync data
            obj.getLong(LAST_SYNC_KEY);

            // A stored origin is kept; a new random one is drawn only when the key is missing.
            if (obj.has("origin")) {
                this.origin = obj.getInt("origin");
            } else {
                this.origin = NativeBridge.randomInt(1, 100000);
                Log.i("wordsearch", "Creating new origin:" + this.origin);
            }

            // track other params
            if (obj.has("trackingIndex")) {
                // Restored after the loop above, so the ids just given to loaded events came from
                // the counter's earlier value, while new ids continue from the stored index.
                trackingIndex = obj.getInt("trackingIndex");
            }
            // Fills the versionCode cache while context is known to be set.
            getVersionCode();
        } catch (Exception ex) {
            Log.i("wordsearch", "No tracking data yet.");
            // Only the list and origin are reset here; trackingIndex keeps whatever value it had.
            pendingEvents = new CopyOnWriteArrayList<>();
            this.origin = NativeBridge.randomInt(1, 100000);
            Log.i("wordsearch", "Creating new origin:" + this.origin);
        }
    }

    /**
     * Colons separate fields in tracking keys, so each one becomes '-' and newlines are removed;
     * for example, 'a:b\n' becomes 'a-b'. Calling replace on null would throw, which is why
     * callers replace nulls first.
     */
    private static String sanitize(String param) {
        return param.replace(":", "-").replace("\n", "");
    }


    public static void setContext(Context context) {
        TrackingManager.context = context;
    }

    /**
     * Builds the colon-joined key from the nine fields and drops it if the same key was already
     * seen with the same NativeBridge.getSeconds() value. Otherwise it posts the key to GameBridge
     * under route psUtil, action tracking. When GameBridge reports tracking disabled, the post is
     * deferred 20 seconds on a new Timer instead of being dropped, and the flag is not checked
     * again when it fires.
     */
    public static void sendTracking(String event_type, String data1, String access1, String data2, String access2, String data3, String access3,
                                    String screenX, String param) {
        // Stays empty unless the try block below completes.
        String key = "";

        if (event_type == null || event_type == "")
            return;

        try {
            // Send tracking data
            if (access1 == null) access1 = "";
            if (access2 == null) access2 = "";
            if (access3 == null) access3 = "";
            if (data1 == null) data1 = "";
            if (data2 == null) data2 = "";
            if (data3 == null) data3 = "";
            // A missing screen value becomes '0' rather than empty, unlike every other field.
            if (screenX == null) screenX = "0";
            if (param == null) param = "";


            // Sanitise
            {
                {
                    data1 = sanitize(data1);
                    access1 = sanitize(access1);

                    data2 = sanitize(data2);
                    access2 = sanitize(access2);

                    data3 = sanitize(data3);
                    access3 = sanitize(access3);

                    screenX = sanitize(screenX);
                    param = sanitize(param);
                }
            }
            // With event_type 'level_end', data1 'a:b' and all other fields null, the key is
            // 'level_end:a-b::::::0:', which holds nine fields and eight separators.
            key = event_type + ":" + data1 + ":" + access1 + ":" + data2 + ":" + access2 + ":" + data3 + ":" + access3 + ":" + screenX + ":" + param;
            // Appending the seconds value means an identical call is dropped only while
            // getSeconds() returns the same number.
            String keyDupeCheck = key + ":" + NativeBridge.getSeconds();

            if (sentKeys.get(keyDupeCheck) != null) {
                Log.i("wordsearch", "Not Sending back:" + key);
                return;
            }
            sentKeys.put(keyDupeCheck, true);

            Log.i("wordsearch", "Sending back:" + key);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
            return;
        }

        if (!GameBridge.isTrackingEnabled()) {
            // A final copy is needed because the anonymous TimerTask can capture only effectively
            // final locals, and key is reassigned above.
            final String message = key;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("route", "psUtil");
                        messageJson.put("action", "tracking");
                        messageJson.put("data", message);
                        GameBridge.sendToServer(messageJson.toString());
                    } catch (Exception ex) {

                    }
                }
            }, 20 * 1000); // 20 seconds
        } else {
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.put("route", "psUtil");
                messageJson.put("action", "tracking");
                messageJson.put("data", key);
                GameBridge.sendToServer(messageJson.toString());
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Posts straight to the tracking REST endpoint through RequestClient instead of going through
     * GameBridge. It uses the same sanitize and dedupe steps as sendTracking. It then needs a
     * reference id, taken from GameState when GameBridge is ready and from UserInfo otherwise.
     */
    public static void sendSyncTracking(String event_type, String data1, String access1, String data2, String access2, String data3, String access3,String screenX, String param) {
        String key = "";

        if (event_type == null || event_type == "")
            return;

        // Null defaults are applied before the try here, unlike in sendTracking; screenX again
        // defaults to '0'.
        if (data1 == null) data1 = "";

        if (access1 == null) access1 = "";

        if (data2 == null) data2 = "";

        if (access2 == null) access2 = "";

        if (access3 == null) access3 = "";
        if (data3 == null) data3 = "";

        if (screenX == null) screenX = "0";
        if (param == null) param = "";

        String refId = "";
        String gps = "";
        long seconds;

        try {
            // Sanitise
            {
                data1 = sanitize(data1);
                access1 = sanitize(access1);

                data2 = sanitize(data2);
                access2 = sanitize(access2);

                data3 = sanitize(data3);
                access3 = sanitize(access3);

                screenX = sanitize(screenX);
                param = sanitize(param);
            }

            key = event_type + ":" + data1 + ":" + access1 + ":" + data2 + ":" + access2 + ":" + data3 + ":" + access3 + ":" + screenX + ":" + param;
            // Captured once so the dedupe key and the tr string carry the same value.
            seconds = NativeBridge.getSeconds();
            String keyDupeCheck = key + ":" + seconds;

            if (sentKeys.get(keyDupeCheck) != null) {
                Log.i("wordsearch", "Not Sending back:" + key);
                return;
            }
            // The key is recorded before the reference-id check below, so a call that later
            // returns for lack of a refId still blocks an identical retry with the same seconds
            // value.
            sentKeys.put(keyDupeCheck, true);

        } catch (Exception ex) {
            ErrorReporter.logException(ex);
            return;
        }

        try {
            final HashMap<String, String> postVariables = new HashMap<>();

            JSONObject obj = new JSONObject();

            obj.put("c", "track");
            obj.put("a", "sync");

            JSONObject trackObjects = new JSONObject();

            // If either lookup throws, refId and gps stay empty and the checks below decide
            // whether to send.
            try {
                if (GameBridge.isReady()) {
                    session = GameState.getInstance();
                    refId = "" + session.getTrackingRef();
                    gps = "" + session.getPlayerId();
                } else {
                    userInfo = UserInfo.getInstance();
                    refId = "" + userInfo.getTrackingRefId();
                    gps = "" + userInfo.getRefId();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A first_launch event may be sent before any id exists, using a placeholder refId;
            // any other event without a refId is skipped silently.
            if (event_type.equals("first_launch") && refId.isEmpty()) {
                refId = "dummy_refid";
            }
            else if (refId.isEmpty()) {
                return;
            }

            trackObjects.put("tid", "1");
            trackObjects.put("gid", "22");
            trackObjects.put("cli", "0");
            trackObjects.put("or", "1");
            trackObjects.put("rid", refId);
            trackObjects.put("gps", gps);
            // The field order differs from the host key: refId leads, the version code and seconds
            // follow access3, param comes before screenX, and '^' closes the record. With refId
            // 'r1', event 'x', empty fields, screenX '0', version 7 and seconds 100, the result is
            // 'r1:x:::::::7:100::0:^'.
            trackObjects.put("tr", refId + ":" + event_type + ":" + data1 + ":" + access1 + ":" + data2 + ":" + access2 + ":" + data3 +
                    ":" + access3 + ":" + NativeBridge.getVersionCode() + ":" + seconds + ":" + param + ":" + screenX + ":" + "^");
            obj.put("d", trackObjects);
            // The whole request JSON, with its c, a and d keys, is sent as a single form variable
            // named data.
            postVariables.put("data", obj.toString());
            String track_url = "https://track.mellavo.games/tracking/rest";
            tracker = new RequestClient(track_url);
            tracker.sendRequest("track", "sync", postVariables);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * Routes on the same flag that sendTracking checks. When tracking is enabled, sendTracking
     * posts to the host at once, so its 20-second deferral is normally not reached from here;
     * otherwise the event goes over HTTP through sendSyncTracking.
     */
    public static void forceUpdateTracking(String event_type, String data1, String access1, String data2, String access2, String data3, String access3, String screenX, String param) {
        Log.i("wordsearch", "this is force update tracking " + event_type + " " + data1 + " " + access1 + " " + data2 + " " + access2 + " " + data3 + " " + access3 + " " + screenX + " " + param);
        if (GameBridge.isTrackingEnabled()) {
            TrackingManager.sendTracking(event_type, data1, access1, data2, access2, data3, access3, screenX, param);
        } else {
            TrackingManager.sendSyncTracking(event_type, data1, access1, data2, access2, data3, access3, screenX, param);
        }
    }

    /**
     * Follows the same steps as sendTracking, including the deferral, but the host message uses
     * action latencyTracking. It shares sentKeys with the other senders, so a key already sent by
     * sendTracking with the same seconds value is dropped here too.
     */
    public static void sendLatencyTracking(String event_type, String data1, String access1, String data2, String access2, String data3, String access3,
                                           String screenX, String param) {

        // if tracking isn't enabled yet, sending is delayed by 20 seconds

        String key = "";

        if (event_type == null || event_type == "")
            return;

        try {
            // Send tracking data
            if (access1 == null) access1 = "";
            if (access2 == null) access2 = "";
            if (access3 == null) access3 = "";
            if (data1 == null) data1 = "";
            if (data2 == null) data2 = "";
            if (data3 == null) data3 = "";
            if (screenX == null) screenX = "0";
            if (param == null) param = "";


            // Sanitise
            {
                {
                    data1 = sanitize(data1);
                    access1 = sanitize(access1);

                    data2 = sanitize(data2);
                    access2 = sanitize(access2);

                    data3 = sanitize(data3);
                    access3 = sanitize(access3);

                    screenX = sanitize(screenX);
                    param = sanitize(param);
                }
            }

            key = event_type + ":" + data1 + ":" + access1 + ":" + data2 + ":" + access2 + ":" + data3 + ":" + access3 + ":" + screenX + ":" + param;
            String keyDupeCheck = key + ":" + NativeBridge.getSeconds();

            if (sentKeys.get(keyDupeCheck) != null) {
                Log.i("wordsearch", "Not Sending back:" + key);
                return;
            }
            sentKeys.put(keyDupeCheck, true);

            Log.i("wordsearch", "Sending back:" + key);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
            return;
        }


        if (!GameBridge.isTrackingEnabled()) {
            final String message = key;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("route", "psUtil");
                        messageJson.put("action", "latencyTracking");
                        messageJson.put("data", message);
                        GameBridge.sendToServer(messageJson.toString());
                    } catch (Exception ex) {

                    }
                }
            }, 20 * 1000); // 20 seconds
        } else {
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.put("route", "psUtil");
                messageJson.put("action", "latencyTracking");
                messageJson.put("data", key);
                GameBridge.sendToServer(messageJson.toString());
            } catch (Exception ex) {

            }

        }
    }


    /**
     * Reads the installed package's versionCode once and caches it. A failure stores 0, which
     * leaves the cache empty so the next call tries again. Requires context to be set.
     */
    public int getVersionCode() {
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception ex) {
                versionCode = 0;
            }
        }
        return versionCode;
    }
}
