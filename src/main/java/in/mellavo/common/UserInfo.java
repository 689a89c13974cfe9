/*
 * Holds the player's ids and profile fields parsed from the JSON that GameBridge.getLegacyValue
 * returns, and forwards profile changes to the host as GameBridge messages. setContext must run
 * before getInstance, which creates the single instance once but reparses the stored JSON on every
 * call. The id getters retry the load while their value is still empty.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import app.mediation.GameBridge;

/**
 * This object manages the user info loaded from the stored user data,
 * e.g. refId, syncId, trackingRefId, email.
 */
public class UserInfo {
    /**
     * Only checked for null here; nothing else in this class reads it.
     */
    private static Context context;
    private static UserInfo instance = null;

    private String refId = "";
    private String syncId = "";
    private String trackingRefId = "";
    private String email = "";
    private String groupId = "";
    private String created = "";

    private String chosenName = "";
    private String chosenEmail = "";

    private UserInfo() {

    }

    /**
     * Unlike TrackingManager.getInstance, this reloads on every call. Each call overwrites the
     * chosenName and chosenEmail set by updateNameEmail whenever the stored JSON contains those
     * keys.
     */
    public static UserInfo getInstance() throws Exception {
        if (context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }
        if (instance == null) {
            instance = new UserInfo();
        }
        instance.loadUserData();
        return instance;
    }

    public static boolean isInitialized() {
        if (context == null) return false;
        return true;
    }

    /**
     * getString throws when its key is missing, so the unconditional reads act as required-key
     * checks. refId, name, email, gender, fbid, curDevice, deviceHash, infoHash and created must
     * all exist, or the load returns false. Fields assigned before the failing key keep their new
     * values, and the rest keep their old ones.
     */
    private boolean loadUserData() {
        try {
            String jsonString = GameBridge.getLegacyValue("");
            JSONObject userData = new JSONObject(jsonString);
            refId = userData.getString("refId");
            userData.getString("name"); // not used
            email = userData.getString("email");
            userData.getString("gender"); // not used
            userData.getString("fbid"); // not used
            userData.getString("curDevice"); // not used
            if (userData.has("deviceId")) {
                userData.getString("deviceId"); // not used
            }
            userData.getString("deviceHash"); // not used
            userData.getString("infoHash"); // not used

            created = userData.getString("created");

            if (userData.has("gi")) {
                groupId = userData.getString("gi");
            }
            if (userData.has("xh")) {
                userData.getString("xh"); // not used
            }
            if (userData.has("trackingRefId")) {
                // Falls back to refId when the stored data has no separate tracking id; syncId
                // below follows the same rule.
                trackingRefId = userData.getString("trackingRefId");
            } else {
                trackingRefId = refId;
            }

            if (userData.has("chosenName")) {
                chosenName = userData.getString("chosenName");
            }
            if (userData.has("chosenEmail")) {
                chosenEmail = userData.getString("chosenEmail");
            }

            if (userData.has("isPayer")) {
                userData.getString("isPayer");  // not used
            }
            if (userData.has("syncId")) {
                syncId = userData.getString("syncId");
            } else {
                syncId = refId;
            }

            if (userData.has("xpromoId")) {
                userData.getString("xpromoId");  // not used
            }
            if (userData.has("gpsid")) {
                userData.getString("gpsid"); // not used
            }
        } catch (Exception ex) {
            // nothing to load
            Log.i("wordsearch", "No data for user yet.");
            return false;
        }
        return true;
    }

    public static void setContext(Context context) {
        UserInfo.context = context;
    }

    /**
     * Sends an empty JSON object, so the message name alone carries the request.
     */
    public void acceptPrivacyPolicy() {
        JSONObject jo = new JSONObject();
        GameBridge.sendMessage("userObj.acceptPrivacyPolicy", jo.toString());
    }

    public String getCreated() {
        return this.created;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGroupId() {
        return this.groupId;
    }

    /**
     * An empty refId triggers one reload attempt; the result can still be empty if the stored data
     * lacks the key or fails to parse. The two getters below work the same way.
     */
    public String getRefId() {
        if (refId == null || refId == "") {
            loadUserData();
        }
        return refId;
    }

    public String getSyncId() {
        if (syncId == null || syncId == "") {
            loadUserData();
        }
        return syncId;
    }

    public String getTrackingRefId() {
        if (trackingRefId == null || trackingRefId == "") {
            loadUserData();
        }
        return trackingRefId;
    }

    public void updateAgeRange(String cmin, String cmax) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmin", cmin);
            jo.put("cmax", cmax);
        } catch (Exception ex) {
        }
        // The message is sent even if building the JSON failed, in which case the payload may lack
        // keys.
        GameBridge.sendMessage("userObj.updateAgeRange", jo.toString());
    }

    public void updateChosenCountry(String cc) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cc", cc);
        } catch (Exception ex) {
        }
        GameBridge.sendMessage("userObj.updateChosenCountry", jo.toString());
    }

    public void updateNameEmail(String name, String email) {
        // Local copies are updated before the host is notified, so this object holds the new
        // values even before the host handles the message.
        chosenName = name;
        chosenEmail = email;

        JSONObject jo = new JSONObject();
        try {
            jo.put("cn", chosenName);
            jo.put("ce", chosenEmail);
        } catch (Exception ex) {
        }
        GameBridge.sendMessage("userObj.updateNameEmail", jo.toString());
    }
}
