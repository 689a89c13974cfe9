/*
 * Holds the player's identity and profile as a process-wide singleton read from a JSON object in
 * local storage, and forwards profile and privacy choices to the game layer or the Flutter module.
 * get() requires setContext first and reloads from storage on every call. Some ids fall back on
 * others when absent: syncId, xpromoId and trackingRefId default to refId, and gpsid defaults to
 * trackingRefId. The id getters reload whenever their value is empty, and static helpers such as
 * getBaseMap and getPurchaseToken read the cached singleton.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import org.json.JSONObject;

public class User {
    private static Context context = null;
    private static User user = null;
    /**
     * Set to true by load when storage returns null for user data and read by
     * Track.gameLoadTracking; no shown code resets it.
     */
    public static boolean isFirstLaunch = false;

    private String refId = "";
    private String syncId = "";
    private String trackingRefId = "";
    private String gpsid = "";
    private String xpromoId = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    /**
     * Kept as a string and stays "0" until storage provides "isPayer".
     */
    private String isPayer = "0";
    private String curDevice = "";
    private String deviceId = "";
    private String deviceHash = "";
    private String infoHash = "";
    private String gameUserInfoHash = "";
    private String xpromoHash = "";
    private String created = "";

    private String chosenName = "";
    private String chosenEmail="";

    private User() {

    }

    //static getters
    public static User get() throws Exception {
        // Reloads on every call, not only the first, so the fields reflect the current contents of
        // storage.
        if (context != null) {
            if (user == null) {
                user = new User();
            }
            user.load();
            return user;
        } else {
            throw new Exception("User context must be initialized before asking for user object.");
        }
    }

    public static void setContext(Context context) {
        // This is a static field access, so it assigns User.context even before any instance
        // exists.
        user.context = context;
    }

    public static boolean isContextSet() {
        return (context != null);
    }

    //Object specific getters and setters

    private boolean load() {
        // The keys refId, name, email, gender, fbid, curDevice, deviceHash, infoHash and created
        // are required, and getString throws when one is missing. The catch then returns false,
        // and fields assigned from earlier keys keep their new values.
        try {
            String userData = GameSpecific.loadFromLocalStorage("");
            // A null result marks the first launch; the rest of load still runs inside the same
            // try.
            if (userData==null){
                //this is the first launch of the app.
                isFirstLaunch = true;
            }
            JSONObject userObj = new JSONObject(userData);
            this.refId = userObj.getString("refId");

            this.name = userObj.getString("name");
            this.email = userObj.getString("email");
            this.gender = userObj.getString("gender");
            this.fbid = userObj.getString("fbid");
            this.curDevice = userObj.getString("curDevice");

            if (userObj.has("deviceId")) {
                this.deviceId = userObj.getString("deviceId");
            }
            this.deviceHash = userObj.getString("deviceHash");
            this.infoHash = userObj.getString("infoHash");
            this.created = userObj.getString("created");
            if (userObj.has("gi")) {
                this.gameUserInfoHash = userObj.getString("gi");
            }
            if (userObj.has("xh")) {
                xpromoHash = userObj.getString("xh");
            }
            // With the fallbacks below, a record holding only refId gives refId, trackingRefId,
            // syncId, xpromoId and gpsid all the same value.
            if (userObj.has("trackingRefId")) {
                this.trackingRefId = userObj.getString("trackingRefId");
            } else {
                this.trackingRefId = this.refId;
            }
            if (userObj.has("chosenName")) {
                this.chosenName = userObj.getString("chosenName");
            }
            if (userObj.has("chosenEmail")) {
                this.chosenEmail = userObj.getString("chosenEmail");
            }
            if (userObj.has("isPayer")) {
                isPayer = userObj.getString("isPayer");
            }

            if (userObj.has("syncId")) {
                syncId = userObj.getString("syncId");
            } else {
                syncId = this.refId;
            }

            if (userObj.has("xpromoId")) {
                xpromoId = userObj.getString("xpromoId");
            } else {
                xpromoId = this.refId;
            }

            if (userObj.has("gpsid")) {
                gpsid = userObj.getString("gpsid");
            } else {
                gpsid = this.trackingRefId;
            }
            return true;
        } catch (Exception e) {
            Log.i("wordsearch", "No data for user yet.");
            return false;
        }

    }

    /**
     * Returns syncId, as getSyncId does; an empty value triggers a reload first.
     */
    public String getRefId () {
        if (syncId == null || syncId == "") {
            load();
        }
        return syncId;
    }


    /**
     * Returns refId and reloads from storage first when it is empty.
     */
    public String getPsId () {
        if (refId == null || refId == "") {
            load();
        }
        return refId;
    }

    public String getSyncId() {
        if (syncId == null || syncId == "") {
            load();
        }
        return syncId;
    }

    /**
     * Track.trackCounterImmediate uses this as rid; if it is still empty after the reload, events
     * other than first_launch are dropped there.
     */
    public String getTrackingRefId() {

        if (trackingRefId == null || trackingRefId == "") {
            load();
        }
        return trackingRefId;
    }

    public String getXpromoId() {
        if (xpromoId == null || xpromoId == "") {
            load();
        }
        return xpromoId;
    }
    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGender() {
        return this.gender;
    }

    public String getFbid() {
        return this.fbid;
    }

    public String getCurDevice() {
        return this.curDevice;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceHash() {
        return this.deviceHash;
    }

    public String getInfoHash() {
        return this.infoHash;
    }

    public String getCreated() {
        return this.created;
    }

    public String getIsPayer() {
        return isPayer;
    }

    public String getGameUserInfoHash() {
        return gameUserInfoHash;
    }

    public String getXpromoHash() {
        return xpromoHash;
    }

    /**
     * Produces refId_quantity_timestamp, where refId comes from getRefId, which is syncId, or is
     * "unknown" when no user has been loaded; for example quantity 3 gives "unknown_3_<timestamp>"
     * before get().
     */
    public static String getPurchaseToken(int quantity) {
        String refId = "unknown";
        if (user!=null) {
            refId = user.getRefId();
        }
        return refId + "_" + quantity + "_" + PSUtil.getCurrentTimestamp();
    }

    /**
     * Reads the static user, so get() must have created it first; the "refId" key carries getPsId
     * and "createdAt" carries the stored created value.
     */
    public static HashMap<String,String> getBaseMap() {
        HashMap<String, String> map = new HashMap<String,String>();

        String fbAccessToken = FacebookWrapper.getAccessToken();

        map.put("refId", user.getPsId());
        map.put("syncId", user.getSyncId());
        map.put("xpromoId", user.getXpromoId());
        map.put("trackingRefId", user.getTrackingRefId());
        map.put("name", user.getName());
        map.put("email", user.getEmail());
        map.put("gender", user.getGender());
        map.put("fbid", user.getFbid());
        map.put("fbAccessToken", fbAccessToken);
        map.put("curDevice", user.getCurDevice());
        map.put("deviceId", user.getDeviceId());
        map.put("infoHash", user.getInfoHash());
        map.put("deviceHash", user.getDeviceHash());
        map.put("gi", user.getGameUserInfoHash());
        map.put("xh", user.getXpromoHash());
        map.put("createdAt", user.getCreated());

        return map;
    }

    public String getChosenName() {
        return chosenName;
    }

    public String getChosenEmail() {
        return chosenEmail;
    }

    /**
     * Updates the chosen fields in memory and sends them as cn and ce to the game layer; nothing
     * here writes them to storage.
     */
    public void updateNameEmail(String name, String email) {
        chosenName = name;
        chosenEmail = email;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cn",chosenName);
            jObj.put("ce",chosenEmail);
        } catch (Exception e){}

        GameSpecific.sendCallBack("userObj.updateNameEmail",jObj.toString());
    }

    /**
     * Packs the privacy request for the Flutter module under route "privacy"; g is "22", the same
     * value Track sends as gid, and c is fixed at "0".
     */
    public static void showPrivacy(String theme, String refId, String trackingRefId, String countryCode, String subDivision, String law) {
        JSONObject flutterData = new JSONObject();
        try{
            flutterData.put("route", "privacy");
            flutterData.put("theme", theme);
            flutterData.put("r", refId);
            flutterData.put("tr", trackingRefId);
            flutterData.put("g", "22");
            flutterData.put("c", "0");
            flutterData.put("cc", countryCode);
            flutterData.put("su", subDivision);
            flutterData.put("law", law);
        } catch (Exception e){}

        FlutterBridge.sendDataToFlutterModule(flutterData.toString(), true, true);

    }

    /**
     * Sends the country to the game layer under the key "cc".
     */
    public void updateChosenCountry(String chosenCountry) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cc",chosenCountry);
        } catch (Exception e){}

        GameSpecific.sendCallBack("userObj.updateChosenCountry",jObj.toString());
    }
    /**
     * Passes the minimum and maximum ages on unchanged as the strings cmin and cmax.
     */
    public void updateAgeRange(String cmin, String cmax) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("cmin",cmin);
            jObj.put("cmax",cmax);
        } catch (Exception e){}

        GameSpecific.sendCallBack("userObj.updateAgeRange",jObj.toString());
    }

    /**
     * Sends an empty JSON object, "{}", as the acceptance payload.
     */
    public void acceptPrivacyPolicy() {
        JSONObject jObj = new JSONObject();

        GameSpecific.sendCallBack("userObj.acceptPrivacyPolicy",jObj.toString());
    }

}
