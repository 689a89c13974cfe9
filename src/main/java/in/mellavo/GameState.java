/*
 * Holds game settings and progress values read from a JSON file and exposes them through getters.
 * getInstance creates one shared instance on first use, and only after setAppContext has stored a
 * context. Every getInstance call re-reads the file, so callers get whatever values the file held
 * at that moment. A key missing from the file leaves its field at its previous value or default.
 * When the file does not exist, the static firstLaunch flag is set, and reportFirstLaunch later
 * reads that flag to send a tracking event.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import app.mediation.NotificationScheduler;
import app.support.NativeBridge;
import in.mellavo.common.RequestClient;
import in.mellavo.common.TrackingManager;
import in.mellavo.wordsearch.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

public class GameState {
    /**
     * These defaults are what the getters return until a matching key in the JSON file supplies a
     * value.
     */
    private int notifRandomMinute = 0;
    private int lastLevel = 0;
    private int currentLevel = 0;
    private String playerId = "";
    private String sessionId = "";
    private String trackingRef = "";
    private boolean driveEnabled = false;
    private int drawRenderCount = 0;
    private long drawRenderTime = 0;
    private boolean drawMirrored = false;
    private boolean sessionDqnEnabled = false;
    private boolean idQcEnabled = false;
    private boolean sdcncEnabled = false;
    private boolean sdcnlEnabled = false;
    private boolean dailyTipShown = false;
    private boolean noviceMode = false;
    private boolean waitToView = false;
    private boolean waitToSkipNext = false;
    private boolean waitToSkipUnlock = false;
    private long waitEndTime = 0;
    /**
     * Unlike the other flags this one starts true, so it stays true when the file has no "uln"
     * key; isContextReadyFlag returns this field.
     */
    private boolean userLoggedIn = true;
    private String profileName = "";
    private int testVariant = 0;
    private String gameEnvironment = "";
    private String adBannerSeverity="";
    private String adInterstitialSeverity = "";
    private String adRewardedSeverity = "";

    private int memoryTrackingSwitch = 0;
    private int soundTrackingSwitch = 0;
    private int bannerLatencyImprovementExperiment = 0;
    private int latencyTrackingSwitch = 0;

    private int dailyChallengeSetting = 0;
    private int sessionDepth = 0;
    private boolean vdsEnabled = false;
    private long reviveRequestTime = 0, reviveEndTime = 0;
    private long day0NextTime = 0;
    private int coinsOnHand = 0;
    private boolean vd0d1Enabled = false;
    private boolean vwbEnabled = false;

    /**
     * Only loadNativeData assigns this, and it only ever sets it to true, so once set it stays
     * true for the rest of the process.
     */
    static boolean firstLaunch;
    private static GameState instance;
    /**
     * Only tested for null: getInstance refuses to run until it is set, and isContextReady reports
     * whether it is set.
     */
    static Context appContext;

    /**
     * Must run before the first getInstance call, which otherwise throws.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * The only exception thrown here is the missing-context one, because loadNativeData catches
     * and logs its own failures.
     */
    public static GameState getInstance() throws Exception {
        if (GameState.appContext == null)
            throw new Exception("game: context must be initialized before asking for game object.");
        if (GameState.instance == null) {
            GameState.instance = new GameState();
        }
        // This runs on every call, not just at creation, so each caller triggers a fresh read of
        // the file from storage.
        GameState.instance.loadNativeData();
        return GameState.instance;
    }

    /**
     * Sends the event only if an earlier load found no file. RequestClient gets the activity as
     * its context first, because RequestClient.getQueue builds its shared Volley queue from that
     * static context.
     */
    public static void reportFirstLaunch(MainActivity activity) {
        if (firstLaunch) {
            RequestClient.setAppContext(activity);
            String cat = "first_launch";
            String sub_cat = "start";
            // The arguments are, in order: category, sub-category, two empty slots, the current
            // seconds from NativeBridge as a string, the OS version, and three more empty strings.
            TrackingManager.sendSyncTracking(cat, sub_cat, "",
                    "", NativeBridge.getSeconds() + "", NativeBridge.getOsVersion(), "",
                    "", "");
        }
    }

    public static boolean isContextReady() {
        if (GameState.appContext == null)
            return false;
        return true;
    }

    public boolean isIdQcEnabled() {
        return this.idQcEnabled;
    }

    public boolean isDriveEnabled() {
        return this.driveEnabled;
    }

    public boolean isNoviceMode() {
        return this.noviceMode;
    }

    public boolean isWaitToView() {
        return this.waitToView;
    }

    public boolean isDailyTipShown() {
        return this.dailyTipShown;
    }

    public boolean isDrawMirrored() {
        return drawMirrored;
    }

    public boolean isVd0d1Enabled() {
        return vd0d1Enabled;
    }

    public boolean isVdsEnabled() {
        return vdsEnabled;
    }

    public boolean isVwbEnabled() {
        return vwbEnabled;
    }

    public boolean isWaitToSkipNext() {
        return waitToSkipNext;
    }

    public boolean isWaitToSkipUnlock() {
        return waitToSkipUnlock;
    }

    /**
     * Each short key maps to one field through the getter matching that field's type. A value of
     * the wrong type throws and ends the load at that key. Fields assigned before the failure keep
     * their new values, and the later keys are skipped. For example, {"ll":5,"cl":"x","pi":"a"}
     * sets lastLevel to 5, then getInt("cl") throws on "x", so playerId is never read.
     */
    public void loadNativeData() {
        String jsonPath = NotificationScheduler.getFlutterPath("ws_native_data.json");
        InputStream inputStream;
        File jsonFile = new File(jsonPath);
        String jsonString;
        JSONObject responseObj;
        try {
            // A FileNotFoundException from opening this stream is the only path that sets
            // firstLaunch.
            inputStream = new FileInputStream(jsonFile);
            jsonString = NotificationScheduler.readStream(inputStream);
            // An empty file is not treated as a first launch: the method returns and every field
            // keeps its earlier value.
            if (jsonString.isEmpty()) {
                Log.d("wordsearch", "game: native json is empty ");
                return;
            }
            // Malformed JSON throws here, before any field is assigned, and the generic catch logs
            // it.
            responseObj = new JSONObject(jsonString);
            if (responseObj.has("nrm")) {
                this.notifRandomMinute = responseObj.getInt("nrm");
            }
            if (responseObj.has("ll")) {
                this.lastLevel = responseObj.getInt("ll");
            }
            if (responseObj.has("cl")) {
                this.currentLevel = responseObj.getInt("cl");
            }
            if (responseObj.has("pi")) {
                this.playerId = responseObj.getString("pi");
            }
            if (responseObj.has("sid")) {
                this.sessionId = responseObj.getString("sid");
            }
            if (responseObj.has("tr")) {
                this.trackingRef = responseObj.getString("tr");
            }
            if (responseObj.has("drv")) {
                this.driveEnabled = responseObj.getBoolean("drv");
            }
            if (responseObj.has("drndr")) {
                this.drawRenderCount = responseObj.getInt("drndr");
            }
            if (responseObj.has("drndt")) {
                this.drawRenderTime = responseObj.getLong("drndt");
            }
            if (responseObj.has("drmrd")) {
                this.drawMirrored = responseObj.getBoolean("drmrd");
            }
            if (responseObj.has("ssdqn")) {
                this.sessionDqnEnabled = responseObj.getBoolean("ssdqn");
            }
            if (responseObj.has("idqc")) {
                this.idQcEnabled = responseObj.getBoolean("idqc");
            }
            if (responseObj.has("sdcnc")) {
                this.sdcncEnabled = responseObj.getBoolean("sdcnc");
            }
            if (responseObj.has("sdcnl")) {
                this.sdcnlEnabled = responseObj.getBoolean("sdcnl");
            }
            // getBoolean still throws if "surv2" holds something other than a boolean, and that
            // aborts reading all the keys below it.
            if (responseObj.has("surv2")) {
                // value is read but not stored
                responseObj.getBoolean("surv2");
            }
            if (responseObj.has("dt")) {
                this.dailyTipShown = responseObj.getBoolean("dt");
            }
            if (responseObj.has("nov")) {
                this.noviceMode = responseObj.getBoolean("nov");
            }
            if (responseObj.has("wtv")) {
                this.waitToView = responseObj.getBoolean("wtv");
            }
            if (responseObj.has("wtsne")) {
                this.waitToSkipNext = responseObj.getBoolean("wtsne");
            }
            if (responseObj.has("wtsu")) {
                this.waitToSkipUnlock = responseObj.getBoolean("wtsu");
            }
            if (responseObj.has("wtet")) {
                this.waitEndTime = responseObj.getLong("wtet");
            }
            if (responseObj.has("uln")) {
                this.userLoggedIn = responseObj.getBoolean("uln");
            }
            if (responseObj.has("fpn")) {
                this.profileName = responseObj.getString("fpn");
            }
            if (responseObj.has("tnv")) {
                this.testVariant = responseObj.getInt("tnv");
            }
            if (responseObj.has("gameEnv")) {
                this.gameEnvironment = responseObj.getString("gameEnv");
            }
            // These three keys are also the only strings getAdSeverity accepts.
            if (responseObj.has("aapsev_bn")) {
                this.adBannerSeverity = responseObj.getString("aapsev_bn");
            }
            if (responseObj.has("aapsev_it")) {
                this.adInterstitialSeverity = responseObj.getString("aapsev_it");
            }
            if (responseObj.has("aapsev_rv")) {
                this.adRewardedSeverity = responseObj.getString("aapsev_rv");
            }
            if (responseObj.has("latencyTrackingSwitch")) {
                this.latencyTrackingSwitch = responseObj.getInt("latencyTrackingSwitch");
            }
            if (responseObj.has("memoryTrackingSwitch")) {
                this.memoryTrackingSwitch = responseObj.getInt("memoryTrackingSwitch");
            }
            if (responseObj.has("soundTrackingSwitch")) {
                this.soundTrackingSwitch = responseObj.getInt("soundTrackingSwitch");
            }
            if (responseObj.has("bannerLatencyImprovementExperiment")) {
                this.bannerLatencyImprovementExperiment = responseObj.getInt("bannerLatencyImprovementExperiment");
            }
            if (responseObj.has("dcs")) {
                this.dailyChallengeSetting = responseObj.getInt("dcs");
            }
            if (responseObj.has("sd")) {
                this.sessionDepth = responseObj.getInt("sd");
            }
            if (responseObj.has("vds")) {
                this.vdsEnabled = responseObj.getBoolean("vds");
            }
            if (responseObj.has("rrnts")) {
                this.reviveRequestTime = responseObj.getLong("rrnts");
            }
            if (responseObj.has("rret")) {
                this.reviveEndTime = responseObj.getLong("rret");
            }
            if (responseObj.has("d0nts")) {
                this.day0NextTime = responseObj.getLong("d0nts");
            }
            if (responseObj.has("coh")) {
                this.coinsOnHand = responseObj.getInt("coh");
            }
            if (responseObj.has("vd0d1")) {
                this.vd0d1Enabled = responseObj.getBoolean("vd0d1");
            }
            if (responseObj.has("vwb")) {
                this.vwbEnabled = responseObj.getBoolean("vwb");
            }

            // The full JSON text is logged only after every key has been read without error.
            Log.d("wordsearch", "game: jsonString: "+jsonString);
        } catch (FileNotFoundException e) {
            // a missing file marks the first launch
            GameState.firstLaunch = true;
            Log.d("wordsearch", "game: load exception file not found " + e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a read error, malformed JSON or a wrongly typed value, is
            // only logged. Fields set before the failure keep their new values, and firstLaunch is
            // left unchanged.
            Log.d("wordsearch", "game: load exception " + e.getMessage());
        }

    }

    /**
     * The new value lives only in memory: the next getInstance reload overwrites it if the file
     * contains "tr".
     */
    public void setTrackingRef(String trackingRef) {
        this.trackingRef = trackingRef;
    }

    public boolean isSdcncEnabled() {
        return sdcncEnabled;
    }

    public boolean isSdcnlEnabled() {
        return sdcnlEnabled;
    }

    public boolean isSessionDqnEnabled() {
        return sessionDqnEnabled;
    }

    /**
     * Returns userLoggedIn, loaded from "uln" and true by default; it does not check appContext.
     */
    public boolean isContextReadyFlag() {
        return userLoggedIn;
    }

    public int getBannerLatencyImprovementExperiment() {
        return bannerLatencyImprovementExperiment;
    }

    public int getLatencyTrackingSwitch() {
        return latencyTrackingSwitch;
    }

    public int getCoinsOnHand() {
        return coinsOnHand;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public long getDay0NextTime() {
        return day0NextTime;
    }

    public int getSessionDepth() {
        return sessionDepth;
    }

    public int getDailyChallengeSetting() {
        return dailyChallengeSetting;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getGameEnvironment() {
        return gameEnvironment;
    }

    public int getLastLevel() {
        return lastLevel;
    }

    public int getMemoryTrackingSwitch() {
        return memoryTrackingSwitch;
    }

    public int getDrawRenderCount() {
        return drawRenderCount;
    }

    public long getDrawRenderTime() {
        return drawRenderTime;
    }

    public int getNotifRandomMinute() {
        return notifRandomMinute;
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Takes the same key name used in the JSON file. "aapsev_it", for instance, returns the value
     * loaded from "aapsev_it", or an empty string if the file never supplied it. Any other string
     * returns null, and a null argument throws NullPointerException in the string switch.
     */
    public String getAdSeverity(String load_type) {
        String severity = null;
        switch (load_type) {
            case "aapsev_bn":
                severity = adBannerSeverity;
                break;
            case "aapsev_it":
                severity = adInterstitialSeverity;
                break;
            case "aapsev_rv":
                severity = adRewardedSeverity;
                break;
        }
        return severity;
    }

    public long getReviveEndTime() {
        return reviveEndTime;
    }

    public long getReviveRequestTime() {
        return reviveRequestTime;
    }

    public int getSoundTrackingSwitch() {
        return soundTrackingSwitch;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getTestVariant() {
        return testVariant;
    }

    public String getTrackingRef() {
        return trackingRef;
    }

    public long getWaitEndTime() {
        return waitEndTime;
    }
}
