/*
 * Keeps the Facebook friend lists together with timestamps, counters and a map in one singleton
 * that is stored as a single JSON object. getInstance creates the object and loads the stored
 * state once. Each update method reloads, replaces one array with the response's "data" array, and
 * saves, so fields it does not touch keep their stored values. load and save read and write the
 * same eight keys.
 */
package in.mellavo.common;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import app.mediation.GameBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;

public class FriendsCache {
    /**
     * Empty arrays and zero values remain when loading fails.
     */
    private JSONArray invitableFriends = new JSONArray();
    private JSONArray playingFriends = new JSONArray();
    private JSONArray psFriends = new JSONArray();
    private long lastUpdate = 0;
    private long lastPsUpdate = 0;
    private int lastReqTo = 0;
    private int lastInviteTo = 0;
    private JSONObject sentAtMap = new JSONObject();

    private static FriendsCache instance = null;

    private FriendsCache() {}

    /**
     * The first call creates and loads the cache; later calls return the same object.
     */
    public static FriendsCache getInstance() throws Exception {
        if (FriendsCache.instance == null) {
            instance = new FriendsCache();
            instance.load();
        }
        return FriendsCache.instance;
    }

    /**
     * Reads all eight keys; a parse error or a missing key throws. Fields assigned before the
     * failure keep their new values: if only "psFriends" is missing, the first six are already
     * replaced. The catch then saves the current in-memory values over the stored ones and returns
     * false.
     */
    private boolean load(){
        try {
            String jsonStr = GameBridge.getLegacyValue("");

            JSONObject data = new JSONObject(jsonStr);

            playingFriends = data.getJSONArray("playingFriends");
            invitableFriends = data.getJSONArray("invitableFriends");
            lastUpdate = data.getLong("lastUpdate");
            lastReqTo = data.getInt("lastReqTo");
            lastInviteTo = data.getInt("lastInviteTo");
            sentAtMap = data.getJSONObject("sentAtMap");
            psFriends = data.getJSONArray("psFriends");
            this.lastPsUpdate = data.getLong("lastPsUpdate");

            return true;

        } catch (Exception e) {
            FriendsCache.instance.save();
            Log.i("wordsearch", "Exception when reading friends data.");
            return false;
        }
    }

    /**
     * A response without a "data" array throws before anything is assigned, so the cache is not
     * changed or saved.
     */
    public static void updateInvitableFriends(JSONObject data) {
        try {
            if (instance == null) {
                try {
                    instance = FriendsCache.getInstance();
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                    return;
                }
            }
            if (instance == null) return;

            instance.load();
            JSONArray gotFriends = data.getJSONArray("data");
            instance.invitableFriends = gotFriends;
            Log.i("wordsearch", "Invitable friends:" + instance.invitableFriends.length());
            // Only this update stamps lastUpdate, with NativeBridge.getSeconds().
            instance.lastUpdate = NativeBridge.getSeconds();
            instance.save();

            Log.i("wordsearch", "DEBUG:: Friends fetched:" + instance.invitableFriends.length() + ";" + instance.playingFriends.length());
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

    }

    /**
     * Replaces the playing list without touching lastUpdate, then notifies FacebookBridge.
     */
    public static void updatePlayingFriends(JSONObject data) {
        try {
            if (instance == null) {
                try {
                    instance = FriendsCache.getInstance();
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                    return;
                }
            }
            instance.load();
            JSONArray gotFriends = data.getJSONArray("data");
            instance.playingFriends = gotFriends;
            instance.save();

            FacebookBridge.notifyFriendsChanged();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Writes the fields of the static instance rather than this, which is the same object under
     * the singleton. Returns false after reporting any exception.
     */
    public boolean save() {
        JSONObject data = new JSONObject();
        try {
            data.put("playingFriends", instance.playingFriends);
            data.put("invitableFriends", instance.invitableFriends);
            data.put("psFriends", instance.psFriends);
            data.put("lastUpdate", instance.lastUpdate);
            data.put("lastPsUpdate", instance.lastPsUpdate);

            data.put("lastReqTo", instance.lastReqTo);
            data.put("lastInviteTo", instance.lastInviteTo);
            data.put("sentAtMap", instance.sentAtMap);

            GameBridge.isValidPurchase("", data.toString());

            return true;
        } catch (Exception e) {
            ErrorReporter.logException(e);
            return false;
        }
    }
}
