/*
 * Reads a JSON file at the path returned by Util.getFlutterFilePath into one shared Game instance
 * and exposes the stored values through getters. Callers must call setContext before get(). get()
 * creates the instance on first use and reloads the file on every call, so each caller sees the
 * file's current contents. Keys that are absent from the JSON leave the field at its previous or
 * default value. A missing file sets isFirstLaunch, and init reads that flag to send a one-time
 * first-launch tracking event.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Controller;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.wordsearch.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class Game {

    /**
     * The single shared instance, created lazily by get(). Nothing in this class clears it, so it
     * lasts for the rest of the process.
     */
    private static Game game = null;
    /**
     * Static and shared by all callers. get() only checks that this is non-null before it loads.
     */
    static Context context = null;
    
    /**
     * Only load() sets this, and only when the data file does not exist. Nothing here resets it to
     * false, so once it is set it stays true for the process.
     */
    static boolean isFirstLaunch = false;

    private int puzzlesCompleted;
    private int totalPuzzles;
    private int notifRandomMinute = 0;
    private int lastLogin = 0;
    private int consLogin = 0;
    private String psId = "";
    private String syncId = "";
    private String trackingRefId = "";

    private boolean isInDailyRewardsVariant = false;
    private int nextDailyRewardDay = 0;
    private long nextDailyRewardTimestamp = 0L;
    private boolean isMilestoneRewardDay = false;
    private boolean shouldShowDailyQuestNotif = false;
    private boolean isDailyQuestCompleted = false;

    private boolean shouldShowDailyChallengeNotifForCUsers = false;
    private boolean shouldShowDailyChallengeNotifForLUsers = false;

    private boolean shouldUseRV2 = false;
    private boolean isInstalledFromDtBuild = false;

    private boolean isInNotifOptsVariant = false;
    private boolean isInWisdomTournamentVariant = false;
    private boolean isWisdomTournamentStartNotifEligible = false;
    private boolean isWisdomTournamentStartedForUser = false;
    private long wisdomTournamentEndTime = 0L;

    /**
     * This is the only flag that defaults to true, so a file without the "uln" key still reports
     * that the local file should be used.
     */
    private boolean useLocalFileForTextNotifConfig = true;
    private String filePathForTextNotifConfig = "";
    private int textNotifVariant = 0;

    private String gameEnv = "";
    /**
     * These three strings are kept as they appear in the JSON and are handed out only through
     * getRawRuntime.
     */
    private String apsBNEligibleVariants = "";
    private String apsITEligibleVariants = "";
    private String apsRVEligibleVariants = "";
    /**
     * Read from the JSON key "rv1_switch", but getRawRuntime looks it up under the name
     * "rv1Switch".
     */
    private int rv1Switch = 0;

    private int dcStreak = 0;
    private int dcShieldDay = 0;
    private boolean isValidDCStreakExp = false;

    private long riverRaceNotifTimeStamp = 0L;
    private long riverRaceEndTime = 0L;

    private long d0NotifTimeStamp = 0L;
    private int cohortOfUser = 0;
    private boolean isValidD0D1NotifExperiment = false;
    private boolean isValidWelcomeBackExperiment = false;

    public static void setContext(Context c) {
        context = c;
    }

    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * Throws a plain Exception when no context has been set. Otherwise it returns the shared
     * instance after reloading it, so every call reads the file and parses the JSON again.
     */
    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("game: context must be initialized before asking for game object.");
        }

        if (game == null) {
            game = new Game();
        }
        // Reloading on every call lets values written to the file since the last call replace the
        // in-memory ones. A key that has been removed from the file does not reset its field.
        game.load();
        return game;
    }

    /**
     * Does nothing unless a previous load found no data file, so it must run after at least one
     * get() in the process. When it fires, it gives the activity to Controller and sends a
     * "first_launch"/"start" counter with the current timestamp and OS version.
     */
    public static void init(MainActivity acc) {
        if(isFirstLaunch) {
            Controller.setContext(acc);
            Track.trackCounterImmediate("first_launch", "start", "", "", PSUtil.getCurrentTimestamp() + "", PSUtil.getOsVersion(), "", "", "");
        }
    }

    /**
     * Fills the fields from the JSON file. Every failure is caught and logged rather than thrown,
     * so callers cannot tell whether the load succeeded.
     */
    public void load() {
        File file = new File(Util.getFlutterFilePath("ws_native_data.json"));

        try {
            FileInputStream fin = new FileInputStream(file);
            String jsonString = Util.convertStreamToString(fin);
            // An empty file returns early with its own log message and leaves every field
            // unchanged. The JSONObject parse would also fail on an empty string, but it would be
            // logged under the generic exception message.
            if (jsonString.isEmpty()) {
                Log.d("wordsearch", "game: native json is empty ");
                return;
            }
            JSONObject jsonObject = new JSONObject(jsonString);

            // Each key is read only if present, so a file with just {"nrm":5} updates
            // notifRandomMinute to 5 and keeps every other field. The typed getters throw
            // JSONException when a value cannot be converted. That aborts the rest of the method:
            // fields read earlier keep their new values and later ones keep their old values.
            if (jsonObject.has("nrm")) {
                notifRandomMinute = jsonObject.getInt("nrm");
            }
            if (jsonObject.has("ll")) {
                lastLogin = jsonObject.getInt("ll");
            }
            if (jsonObject.has("cl")) {
                consLogin = jsonObject.getInt("cl");
            }
            if (jsonObject.has("pi")) {
                // Stored as a string, so a numeric JSON value here is converted by getString
                // rather than rejected.
                psId = jsonObject.getString("pi");
            }
            if (jsonObject.has("sid")) {
                syncId = jsonObject.getString("sid");
            }
            if (jsonObject.has("tr")) {
                trackingRefId = jsonObject.getString("tr");
            }
            if (jsonObject.has("drv")) {
                isInDailyRewardsVariant = jsonObject.getBoolean("drv");
            }
            if (jsonObject.has("drndr")) {
                nextDailyRewardDay = jsonObject.getInt("drndr");
            }
            if (jsonObject.has("drndt")) {
                // Timestamps use getLong because their values may not fit in an int.
                nextDailyRewardTimestamp = jsonObject.getLong("drndt");
            }
            if (jsonObject.has("drmrd")) {
                isMilestoneRewardDay = jsonObject.getBoolean("drmrd");
            }
            if (jsonObject.has("ssdqn")) {
                shouldShowDailyQuestNotif = jsonObject.getBoolean("ssdqn");
            }
            if (jsonObject.has("idqc")) {
                isDailyQuestCompleted = jsonObject.getBoolean("idqc");
            }
            if (jsonObject.has("sdcnc")) {
                shouldShowDailyChallengeNotifForCUsers = jsonObject.getBoolean("sdcnc");
            }
            if (jsonObject.has("sdcnl")) {
                shouldShowDailyChallengeNotifForLUsers = jsonObject.getBoolean("sdcnl");
            }
            if(jsonObject.has("surv2")) {
                shouldUseRV2 = jsonObject.getBoolean("surv2");
            }
            if(jsonObject.has("dt")) {
                isInstalledFromDtBuild = jsonObject.getBoolean("dt");
            }
            if(jsonObject.has("nov")) {
                isInNotifOptsVariant = jsonObject.getBoolean("nov");
            }
            if(jsonObject.has("wtv")) {
                isInWisdomTournamentVariant = jsonObject.getBoolean("wtv");
            }
            if(jsonObject.has("wtsne")) {
                isWisdomTournamentStartNotifEligible = jsonObject.getBoolean("wtsne");
            }
            if(jsonObject.has("wtsu")) {
                isWisdomTournamentStartedForUser = jsonObject.getBoolean("wtsu");
            }
            if(jsonObject.has("wtet")) {
                wisdomTournamentEndTime = jsonObject.getLong("wtet");
            }
            if(jsonObject.has("uln")) {
                // Because of the default above, only an explicit false switches this off.
                useLocalFileForTextNotifConfig = jsonObject.getBoolean("uln");
            }
            if(jsonObject.has("fpn")) {
                filePathForTextNotifConfig = jsonObject.getString("fpn");
            }
            if(jsonObject.has("tnv")) {
                textNotifVariant = jsonObject.getInt("tnv");
            }
            if(jsonObject.has("gameEnv")) {
                gameEnv = jsonObject.getString("gameEnv");
            }
            if(jsonObject.has("aapsev_bn")) {
                apsBNEligibleVariants = jsonObject.getString("aapsev_bn");
            }
            if(jsonObject.has("aapsev_it")) {
                apsITEligibleVariants = jsonObject.getString("aapsev_it");
            }
            if(jsonObject.has("aapsev_rv")) {
                apsRVEligibleVariants = jsonObject.getString("aapsev_rv");
            }
            if(jsonObject.has("rv1_switch")) {
                rv1Switch = jsonObject.getInt("rv1_switch");
            }
            // The streak count comes from "dcs" and the shield day from "sd".
            if(jsonObject.has("dcs")) {
                dcStreak = jsonObject.getInt("dcs");
            }
            if(jsonObject.has("sd")) {
                dcShieldDay = jsonObject.getInt("sd");
            }
            if(jsonObject.has("vds")) {
                isValidDCStreakExp = jsonObject.getBoolean("vds");
            }
            if(jsonObject.has("rrnts")) {
                riverRaceNotifTimeStamp = jsonObject.getLong("rrnts");
            }
            if(jsonObject.has("rret")) {
                riverRaceEndTime = jsonObject.getLong("rret");
            }
            if(jsonObject.has("d0nts")) {
                d0NotifTimeStamp = jsonObject.getLong("d0nts");
            }
            if(jsonObject.has("coh")) {
                cohortOfUser = jsonObject.getInt("coh");
            }
            if(jsonObject.has("vd0d1")) {
                isValidD0D1NotifExperiment = jsonObject.getBoolean("vd0d1");
            }
            if(jsonObject.has("vwb")) {
                isValidWelcomeBackExperiment = jsonObject.getBoolean("vwb");
            }

            // Reached only when every present key parsed without error, so this log line also
            // marks a complete load.
            Log.d("wordsearch", "game: jsonString: " + jsonString);

        } catch (FileNotFoundException e) {
            isFirstLaunch = true;
            Log.d("wordsearch", "game: load exception file not found " + e.getMessage());
        } catch (Exception e) {
            Log.d("wordsearch", "game: load exception " + e.getMessage());
        }
    }

    public int getNotifRandomMinute() {
        return notifRandomMinute;
    }

    public int getLastLogin() {
        return this.lastLogin;
    }

    /**
     * Backed by the JSON key "cl".
     */
    public int getConsecutiveLogins() {
        return this.consLogin;
    }

    /**
     * No key in load() sets this field, so it returns its initial value.
     */
    public int getPuzzlesCompleted() {
        return this.puzzlesCompleted;
    }

    public int getTotalPuzzles() {
        return this.totalPuzzles;
    }

    public String getPsId() {
        return this.psId;
    }

    public String getSyncId() {
        return this.syncId;
    }

    public String getTrackingRefId() {
        return this.trackingRefId;
    }

    /**
     * Changes only the in-memory value. The next get() reloads the file and overwrites it whenever
     * the file contains the "tr" key.
     */
    public void setTrackingRefId(String trackingRefId) {
        this.trackingRefId = trackingRefId;
    }

    public boolean isInDailyRewardsVariant() {
        return isInDailyRewardsVariant;
    }

    public int getNextDailyRewardDay() {
        return nextDailyRewardDay;
    }

    public long getNextDailyRewardTimestamp() {
        return nextDailyRewardTimestamp;
    }

    public boolean isMilestoneRewardDay() {
        return isMilestoneRewardDay;
    }

    public boolean shouldShowDailyQuestNotif() {
        return shouldShowDailyQuestNotif;
    }

    public boolean isDailyQuestCompleted() {
        return isDailyQuestCompleted;
    }

    public boolean shouldShowDailyChallengeNotifForCUsers() {
        return shouldShowDailyChallengeNotifForCUsers;
    }

    public boolean shouldShowDailyChallengeNotifForLUsers() {
        return shouldShowDailyChallengeNotifForLUsers;
    }

    public boolean shouldUseRV2() {
        return shouldUseRV2;
    }

    public boolean isInstalledFromDtBuild() {
        return isInstalledFromDtBuild;
    }

    public boolean isInNotifOptsVariant() {
        return isInNotifOptsVariant;
    }

    public boolean isInWisdomTournamentVariant() {
        return isInWisdomTournamentVariant;
    }

    public boolean isWisdomTournamentStartNotifEligible() {
        return isWisdomTournamentStartNotifEligible;
    }

    public boolean isWisdomTournamentStartedForUser() {
        return isWisdomTournamentStartedForUser;
    }

    public long getWisdomTournamentEndTime() {
        return wisdomTournamentEndTime;
    }

    public boolean shouldUseLocalFileForTextNotifConfig() {
        return useLocalFileForTextNotifConfig;
    }

    public String getFilePathForTextNotifConfig() {
        return filePathForTextNotifConfig;
    }

    public int getTextNotifVariant() {
        return textNotifVariant;
    }

    public long getRiverRaceNotifTimeStamp() {
        return riverRaceNotifTimeStamp;
    }

    public long getRiverRaceEndTime() {
        return riverRaceEndTime;
    }

    public String getGameEnv() {
        return gameEnv;
    }

    public int getCohortOfUser() {
        return cohortOfUser;
    }

    public long getD0NotifTimeStamp() {
        return d0NotifTimeStamp;
    }

    public boolean isValidD0D1NotifExperiment() {
        return isValidD0D1NotifExperiment;
    }

    public boolean isValidWelcomeBackExperiment() {
        return isValidWelcomeBackExperiment;
    }

    /**
     * Maps a fixed set of names to stored values as strings. The three "aapsev_" names match their
     * JSON keys, while "rv1Switch" differs from its JSON key "rv1_switch". Any other name returns
     * null. The integer is converted with String.valueOf, so a stored 0 comes back as "0" rather
     * than null.
     */
    public String getRawRuntime(String runtimeName) {
        switch (runtimeName) {
            case "aapsev_bn":
                return apsBNEligibleVariants;
            case "aapsev_it":
                return apsITEligibleVariants;
            case "aapsev_rv":
                return apsRVEligibleVariants;
            case "rv1Switch":
                return String.valueOf(rv1Switch);
            default:
                return null;
        }
    }

    /**
     * Backed by the JSON key "dcs" and defaults to 0 when that key has never been present.
     */
    public int getDCStreak() {
        return dcStreak;
    }

    /**
     * Backed by the JSON key "sd".
     */
    public int getDCShieldDay() {
        return dcShieldDay;
    }

    /**
     * Backed by the JSON key "vds" and false until the file sets it.
     */
    public boolean isValidDCStreakExp() {
        return isValidDCStreakExp;
    }
}
