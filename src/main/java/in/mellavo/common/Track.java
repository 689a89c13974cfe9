/*
 * Records analytics events as colon-joined records and sends them either through the game layer or
 * straight to a tracking HTTP endpoint, and keeps a singleton that holds a persisted list of
 * tracking entries. trackCounterCpp filters engine log lines, reports the rest as JS errors and
 * passes them to trackCounter. trackCounterNative uses trackCounter once the platform has finished
 * initializing and trackCounterImmediate before that. trackCounter and trackCounterImmediate share
 * the static trackingMap to drop repeats of one record at one timestamp. get() needs context set
 * first, and load, save and loadJsTracking all read or write the same local-storage key.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.Game;
import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Track {

    public static final String TRACKID = "trackId";
    public static final String DATA = "data";
    /**
     * Created lazily by get() and shared with the static fields below, so there is one tracking
     * state per process.
     */
    public static Track track = null;
    public static Context context = null;
    public static Controller trackController = null;
    private static Game game;
    private static User user;
    /**
     * Filled only by loadJsTracking from the "lastNTracking" and "lastNTrackingCount" keys; the
     * values are kept when those keys are absent.
     */
    static  String lastNJSTracking = "";
    static int lastNJSTrackingCount = 0;
    /**
     * Restored from storage and written back under "lastSync"; no shown method changes it
     * otherwise.
     */
    private long lastSync = 0;
    private int versionCode = 0;
    /**
     * Tags this install's tracking data; it is restored from storage, or drawn from
     * PSUtil.getRandomIntInRange(1,100000) when none is stored.
     */
    private int origin = 0;
    /**
     * Set to 1 after the first depth-uniform warning passes the filter in trackCounterCpp, so
     * later copies of that warning are dropped.
     */
    public static int uniformError = 0;

    private static boolean attemptImmediateSync = false;

    /**
     * Each element is {trackId, data}; save persists only the data part.
     */
    private static CopyOnWriteArrayList<JSONObject> trackingData = null;

    /**
     * Counter behind trackId values; getNextTrackingIndex keeps it within 0..9999.
     */
    private static int trackingIndex = 0;

    /**
     * Keys are a record plus its timestamp; the shown code only adds entries, so the map grows by
     * one for each distinct record sent.
     */
    private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>() ;

    /**
     * Loads the user only to cache it; a failure, for example when User's context is unset, is
     * logged and the cached user is left unchanged.
     */
    private Track() {
        try {
            user = User.get();
        } catch (Exception e) {
            Log.i("wordsearch", "No tracking data yet");
        }
    }


    /**
     * Throws until context is set; the first successful call builds and loads the singleton, and
     * later calls return it without reloading.
     */
    public static Track get() throws Exception {
        if(context!=null) {
            if(track==null) {
                track = new Track();
                track.load();
            }
            return track;
        } else {
            throw new Exception("Tracking context needs to be set before getting tracking object.");
        }
    }

    /**
     * This is a static field access, so it assigns Track.context even before get() has created the
     * instance.
     */
    public static void setContext(Context context) {
        track.context = context;
    }

    public static boolean attemptSync() {
        return attemptImmediateSync;
    }

    private static void setAttemptSync(boolean sync) {
        attemptImmediateSync = sync;
    }

    public long getLastSync() {
        return lastSync;
    }

    public CopyOnWriteArrayList<JSONObject> getTrackingData() {
        return trackingData;
    }

    public int getNumEntries() {
        return trackingData.size();
    }

    /**
     * Reads a JSON blob of the form {data:[...], lastSync, origin?, trackingIndex?} and wraps each
     * stored item with a fresh trackId. Any failure sends control to the catch, which replaces the
     * list with an empty one and picks a new origin. That includes a missing lastSync after
     * entries were already added.
     */
    private void load() {
        try {
            String trackData = GameSpecific.loadFromLocalStorage("");
            JSONObject trackingInfo = new JSONObject(trackData);
            JSONArray arr = trackingInfo.getJSONArray(DATA);
            trackingData = new CopyOnWriteArrayList<JSONObject>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jObj = new JSONObject().put(TRACKID,""+getNextTrackingIndex()).put(DATA,arr.getJSONObject(i));
                trackingData.add(jObj);
            }
            lastSync = trackingInfo.getLong("lastSync");
            if (trackingInfo.has("origin")) {
                origin = trackingInfo.getInt("origin");
            } else {
                origin = PSUtil.getRandomIntInRange(1,100000);
                Log.i("wordsearch", "Creating new origin:"+origin);
            }
            // Restored after the loop, so the stored counter overrides the increments made while
            // numbering entries. For example, entries numbered 1..3 followed by a stored index of
            // 57 leave the counter at 57.
            if (trackingInfo.has("trackingIndex")) {
                trackingIndex = trackingInfo.getInt("trackingIndex");
            }
            versionCode = getVersionCode();
        } catch (Exception e) {
            //no tracking data yet
            Log.i("wordsearch","No tracking data yet.");
            trackingData = new CopyOnWriteArrayList<JSONObject>();
            origin = PSUtil.getRandomIntInRange(1,100000);
            Log.i("wordsearch", "Creating new origin:"+origin);

        }
    }

    /**
     * 0 also means "not yet known", so a failed lookup is retried on the next call instead of
     * being cached.
     */
    public int getVersionCode() {
        if (versionCode==0) {
            try {
                versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                versionCode = 0;
            }
        }
        return versionCode;
    }

    /**
     * Writes only each entry's data object, so load generates new trackIds next time. Returns
     * false and logs through Analytics if building or storing the blob fails.
     */
    public boolean save() {
        try {
            JSONObject trackingInfo = new JSONObject();

            Iterator<JSONObject> iter = this.trackingData.iterator();
            JSONArray arr = new JSONArray();
            while (iter.hasNext()) {
                arr.put(iter.next().getJSONObject(DATA));
            }
            trackingInfo.put(DATA, arr);

            trackingInfo.put("lastSync", lastSync);
            trackingInfo.put("origin", origin);
            trackingInfo.put("trackingIndex", trackingIndex);
            GameSpecific.saveToLocalStorage("", trackingInfo.toString());
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }

    }
    /**
     * A message starting with any listed prefix is treated as engine noise and not reported; the
     * depth-uniform warning passes only while uniformError is 0.
     */
    public static void trackCounterCpp(String event, String screen, String message, String value1, String value2,
                                       String value3, String value4, String count, String oppId) {
        if (!message.startsWith("cocos2d: fullPathForFilename:")
                && !message.startsWith("DEBUG::")
                && !message.startsWith("TRACE::")
                && !message.startsWith("INFO::")
                && !message.startsWith("WARNING::")
                && !message.startsWith("ERROR::")
                && !message.startsWith("\n")
                && !message.startsWith("Inner ")
                && !message.startsWith("Evaluating ")
                && !message.startsWith("offest ")
                && !message.startsWith("ScriptingCore:: evaluateScript fail:")
                && !message.startsWith("In the constructor of")
                && !message.startsWith("Number of")
                && !message.startsWith("cocos2d: SpriteBatchNode:")
                && !message.startsWith("jsbindings: finalizing JS")
                && !message.startsWith("debug info:")
                && !message.startsWith("basic_object_finalize")
                && !message.startsWith("[WebSocket::init]")
                && !message.startsWith("In the")
                && !message.startsWith("create rendererRecreatedListener for GLProgramState")
                && !(message.startsWith("cocos2d: warning: Uniform not found: depth")&&uniformError==1)
                && !message.startsWith("cocos2d: ERROR: Failed to link program")
                && !message.startsWith("cocos2d: QuadCommand: resizing index")
                && !message.startsWith("Cocos2d-JS v3.")
                && !message.startsWith("JS: <no filename=\"filename\">")
                && !message.startsWith("reload all texture")
                && !message.startsWith("Dirty Uniform and Attributes of GLProgramState")
                && !message.startsWith("Response failed, error buffer")
                && !message.startsWith("if the index doesn")
                && !message.startsWith("touchesBegan")
                && !message.startsWith("touchesEnded")
                && !message.startsWith("OpenGL")
                && !message.startsWith("debug server")
                && !message.startsWith("cocos_audioengine_focus_change")
                && !message.startsWith("cocos2d: SpriteFrameCache:")
                && !message.startsWith("touchesMoved")
                && !message.startsWith("cocos2d: unsupported image format!")
        ) {

            // The first depth warning passes and sets the flag, so the filter above drops the ones
            // that follow.
            if (message.startsWith("cocos2d: warning: Uniform not found: depth")) {
                uniformError = 1;
            }

            // Cuts everything up to and including "assets/", which is 7 characters; for example
            // "at /data/assets/src/app.js:12" becomes "src/app.js:12".
            int index = message.indexOf("assets/");
            if (index!=-1) {
                message = message.substring(index+7);
            }

            // Runs after the trim, so the tracking record carries the shortened message.
            trackCounter(event,screen,message,value1,value2,value3,value4,count,oppId);

            int versionCode = PSUtil.getVersionCode();

            // Even version codes report "jsError" and odd ones "jsErrorStaging"; for example
            // version 42 goes to jsError and 43 to jsErrorStaging.
            if ((versionCode%2)==0) {
                Analytics.syncFabricEvent("jsError",PSUtil.getBuildVersion()+ " "+message);
            } else {
                Analytics.syncFabricEvent("jsErrorStaging",PSUtil.getBuildVersion()+ " "+message);
            }
            try {
                // The popup appears only when the "showJSPopup" variant parses to 1; a missing or
                // non-numeric variant is swallowed and nothing is shown.
                int shouldShowDebugOptions = Integer.parseInt(Experiment.getChosenVariant("showJSPopup"));

                if (shouldShowDebugOptions == 1) {
                    PSUtil.showAlert("JS Error",message);
                }
            } catch (Exception e){}

        } else {
            // This filtered message is not reported, but it still tells the game layer to stop its
            // syncs.
            if (message.startsWith("Response failed, error buffer")) {
                GameSpecific.sendCallBack("utilObj.stopSyncs","");
            }
        }
    }

    /**
     * Colons become hyphens because ':' separates record fields, and newlines are removed; for
     * example "lvl:2\n" becomes "lvl-2".
     */
    private static String sanitizeTrackingFields(String field){
        return field.replace(":", "-").replace("\n", "");
    }

    /**
     * Drops a record whose event is null or empty. Other null fields become "" and a null count
     * becomes "0", then every field except event is sanitized before joining.
     */
    public static void trackCounter(String event, String screen, String message, String value1, String value2,
                                    String value3, String value4, String count, String oppId) {

        if (event==null || event.isEmpty()) {
            return;
        }

        if (screen==null) {
            screen = "";
        }
        if (message==null) {
            message = "";
        }
        if (value1==null) {
            value1 = "";
        }
        if (value2==null) {
            value2 = "";
        }
        if (value3==null) {
            value3 = "";
        }
        if (value4==null) {
            value4 = "";
        }
        if (count==null) {
            count = "0";
        }
        if (oppId==null) {
            oppId = "";
        }
        try {
            screen = sanitizeTrackingFields(screen);
            message = sanitizeTrackingFields(message);
            value1 = sanitizeTrackingFields(value1);
            value2 = sanitizeTrackingFields(value2);
            value3 = sanitizeTrackingFields(value3);
            value4 = sanitizeTrackingFields(value4);
            count = sanitizeTrackingFields(count);
            oppId = sanitizeTrackingFields(oppId);
            // Field order is event:screen:message:value1:value2:value3:value4:count:oppId.
            String msg = event+":"+screen+":"+message+":"+value1+":"+value2+":"+value3+":"+value4+":"+count+":"+oppId;

            long curTimestamp = PSUtil.getCurrentTimestamp();

            String msgWithTs = msg+":"+curTimestamp;
            // A record that matches in every field at the same PSUtil.getCurrentTimestamp() value
            // is logged and skipped.
            if (trackingMap.get(msgWithTs)!=null) {
                Log.i("wordsearch", "Not Sending back:"+msg);
                return;
            }
            trackingMap.put(msgWithTs,true);

            Log.i("wordsearch", "Sending back:"+msg);

            // Before platform init, one Timer sends the callback after 20 seconds, whatever the
            // init state is by then; after init it is sent at once. Send failures are ignored on
            // both paths.
            if (!GameSpecific.platformInitCompleted()) {
                Timer timerToSync = new Timer();
                timerToSync.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("route", "psUtil");
                            object.put("action", "tracking");
                            object.put("data",msg);
                            GameSpecific.sendCallBack(object.toString());
                        } catch (Exception e) {

                        }
                    }
                }, 20*1000);//20 seconds
                return;
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("route", "psUtil");
                    object.put("action", "tracking");
                    object.put("data",msg);
                    GameSpecific.sendCallBack(object.toString());
                } catch (Exception e) {

                }
                return;
            }


        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Logs every field, then goes through the game layer once the platform is initialized and
     * posts straight to the tracking server before that.
     */
    public static void trackCounterNative(String event, String screen, String message, String value1, String value2,
                                          String value3, String value4, String count, String oppId) {

        Log.i("wordsearch","this is force update tracking "+event+" "+screen+" "+message+" "+value1+
                " "+value2+" "+value3+" "+value4+" "+count+" "+oppId);
        if(GameSpecific.platformInitCompleted()) {
            trackCounter(event,screen,message,value1,value2,value3,value4,count,oppId);
        } else {
            trackCounterImmediate(event,screen,message,value1,value2,value3,value4,count,oppId);
        }
    }

    /**
     * Applies the same validation, sanitizing and dedup as trackCounter, but posts the record
     * directly over HTTP instead of through the game layer.
     */
    public static void trackCounterImmediate(String event, String screen, String message, String value1, String value2,
                                             String value3, String value4, String count, String oppId) {

        if (event==null || event.isEmpty()) {
            return;
        }

        if (screen==null) {
            screen = "";
        }
        if (message==null) {
            message = "";
        }
        if (value1==null) {
            value1 = "";
        }
        if (value2==null) {
            value2 = "";
        }
        if (value3==null) {
            value3 = "";
        }
        if (value4==null) {
            value4 = "";
        }
        if (count==null) {
            count = "0";
        }
        if (oppId==null) {
            oppId = "";
        }
        try {
            screen = sanitizeTrackingFields(screen);
            message = sanitizeTrackingFields(message);
            value1 = sanitizeTrackingFields(value1);
            value2 = sanitizeTrackingFields(value2);
            value3 = sanitizeTrackingFields(value3);
            value4 = sanitizeTrackingFields(value4);
            count = sanitizeTrackingFields(count);
            oppId = sanitizeTrackingFields(oppId);
            String msg = event+":"+screen+":"+message+":"+value1+":"+value2+":"+value3+":"+value4+":"+count+":"+oppId;

            long curTimestamp = PSUtil.getCurrentTimestamp();

            String msgWithTs = msg+":"+curTimestamp;
            if (trackingMap.get(msgWithTs)!=null) {
                Log.i("wordsearch", "Not Sending back:"+msg);
                return;
            }
            trackingMap.put(msgWithTs,true);


            String controller = "track";
            String action = "sync";

            HashMap<String, String> map = new HashMap<String,String>();
            JSONObject data = new JSONObject();
            data.put("c", controller);
            data.put("a", action);


            String rid = "";
            String gps = "";
            try {
                // Flutter builds take their identifiers from Game and others from User; if the
                // lookup fails, both stay empty.
                if(GameSpecific.getIsFlutterGame()) {
                    game = Game.get();
                    rid = game.getTrackingRefId()+"";
                    gps = game.getPsId()+"";
                } else {
                    user = User.get();
                    rid = user.getTrackingRefId() + "";
                    gps = user.getPsId()+"";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only "first_launch" may be sent without a tracking id, and it uses a placeholder;
            // any other event with an empty rid is dropped.
            if (event.equals("first_launch") && rid.isEmpty()) {
                rid = "dummy_refid";
            } else if (rid.isEmpty()){
                return;
            }
            String trackFieldSeparator = ":";
            String trackingSeparator = "^";

            JSONObject info = new JSONObject();
            info.put("tid", "1");
            info.put("gid", "22");
            info.put("cli", "0");
            info.put("or", "1");
            info.put("rid", rid);
            info.put("gps", gps);
            // The tr layout is
            // rid:event:screen:message:value1:value2:value3:value4:versionCode:timestamp:oppId:count:^,
            // where "^" ends the record. Here count comes after oppId, unlike the order in
            // trackCounter.
            info.put("tr", rid+trackFieldSeparator+event
                    +trackFieldSeparator+screen+trackFieldSeparator+message
                    +trackFieldSeparator+value1+trackFieldSeparator+value2
                    +trackFieldSeparator+value3+trackFieldSeparator+value4
                    +trackFieldSeparator+PSUtil.getVersionCode()
                    +trackFieldSeparator+curTimestamp+trackFieldSeparator+oppId
                    +trackFieldSeparator+count+trackFieldSeparator+trackingSeparator);
            data.put("d", info);

            map.put("data", data.toString());

            // Each call creates a new Controller and stores it in the static trackController.
            trackController = new Controller("https://track.example/tracking/rest");
            trackController.sendHttpRequest(controller, action, map);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }



    /**
     * Increments before returning and wraps, so 9999 is followed by 0 and 0 by 1.
     */
    private static int getNextTrackingIndex() {
        trackingIndex = (trackingIndex + 1)%10000;
        return trackingIndex;
    }

    /**
     * Relies on User.isFirstLaunch, which User.load sets when storage has no user data; value2
     * carries the timestamp and value3 the OS version.
     */
    public static void gameLoadTracking() {
        if (User.isFirstLaunch) {
            trackCounterImmediate("first_launch","screen_loaded","","",PSUtil.getCurrentTimestamp()+"",PSUtil.getOsVersion(),"","","");

        }
    }

    /**
     * "sync" responses are accepted without action; any other action is only logged.
     */
    public static void respHandler(String action, JSONObject data, boolean success) {
        if (action.equals("sync")) {

        } else {
            Log.i("wordsearch", "Unknown action received from server.Action:"+action+";Data:"+data);
        }
    }

    public void syncPendingTracking(boolean fromServerAck, boolean force)
    {

    }

    /**
     * Delegates with fromServerAck and force both set to false.
     */
    public void syncTracking() {
        syncPendingTracking(false, false);
    }


    /**
     * Reads the same storage key as load; keys that are missing keep their earlier values, and
     * data that cannot be parsed is only logged.
     */
    public static void loadJsTracking() {
        try {
            String trackData = GameSpecific.loadFromLocalStorage("");
            JSONObject trackingInfo = new JSONObject(trackData);
            if (trackingInfo.has("lastNTracking")) {
                lastNJSTracking = trackingInfo.getString("lastNTracking");
            }
            if (trackingInfo.has("lastNTrackingCount")) {
                lastNJSTrackingCount = trackingInfo.getInt("lastNTrackingCount");
            }

        } catch (Exception e) {
            //no tracking data yet
            Log.i("wordsearch","No tracking data yet - js.");
        }
    }

    /**
     * Reloads from storage on every call, so the result reflects the latest saved value.
     */
    public static String getLastNJsTracking() {
        loadJsTracking();
        return lastNJSTracking;
    }

}
