/*
 * Gives the shared quests and cross-promotion module one fixed entry point into this game. It
 * defines the game's log tag, numeric id and quest asset file names. Most methods forward to
 * Track, Util, Quests, XPromoUtil, FlutterBridge, PSUtil, Analytics or GameSpecific. Only
 * saveFileAs and sendXpromoNotifTracking do their own work before delegating.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;

import java.io.File;
import java.io.FileOutputStream;

public class PSPNGameSpecific {

    //Print logs with this key for viewing in Logcat
    public static final String TAG = "wordsearch";

    //Identifier of this game within PSPN
    public static final int GAME_ID = 22;

    //Asset file with the quests data
    public static final String QUESTS_DATA = "ws_quests.json";

    /**
     * Asset file with the quests data used for come-back notifications.
     */
    public static final String QUESTS_COME_BACK_NOTIF = "come_back_notif_ws_quests.json";
    //Asset file with the quests notification data
    public static final String QUESTS_NOTIF_DATA = "notif_ws_quests.json";


    //Passes the context on to the tracking module
    public static void setContext(Context context){
        Track.setContext(context);
    }

    public static void sendJSCallBack(String methodName, String params) {
        Util.sendJSCallBack(methodName, params);
    }

    /**
     * Writes the file where the Flutter side shares its files (see Util.getFlutterFilePath).
     */
    public static void saveFileAs(String fileName, byte[] fileData) {
        // Creates the parent directories first so the stream can be opened on a fresh install.
        // try-with-resources closes the stream, and any failure, including a failed open, goes to
        // Analytics through logException.
        File file = new File(Util.getFlutterFilePath(fileName));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileData);
        } catch (Exception e) {
            logException(e);
        }
    }

    //This shows a message to the user
    public static void showMessage(String msg){
        PSUtil.showMessage(msg);
    }

    //Log exceptions to analytics
    public static void logException(Exception e){
        Analytics.logException(e);
    }

    public static void saveNotifData(int notifId, boolean isPerformed, boolean isSolveButtonPerformed) {
        Quests.saveNotifData(notifId, isPerformed, isSolveButtonPerformed);
    }

    public static void gettingSharedData(String gamesInstalledStatus, String gamesDownloadedStatus) {
        XPromoUtil.gettingSharedData(gamesInstalledStatus,gamesDownloadedStatus);
    }

    public static void shareDataBetweenGames(String allGamesDailyQuestsCompletedStatusProgress, String sharedCurrencies) {
        XPromoUtil.shareDataBetweenGames(allGamesDailyQuestsCompletedStatusProgress, sharedCurrencies);
    }

    /**
     * These delegate to GameSpecific, where loading currently returns null and saving returns true
     * for every key.
     */
    public static String loadFromLocalStorage(String key){
        return GameSpecific.loadFromLocalStorage(key);
    }

    public static boolean saveToLocalStorage(String key, String data){
        return  GameSpecific.saveToLocalStorage(key, data);
    }

    public static void sendDataToFlutterModule(String data, boolean isActivity, boolean isOwnFlutterModule){
        FlutterBridge.sendDataToFlutterModule(data,isActivity,isOwnFlutterModule);
    }

    public static void sendDataToFlutterModule(String data, boolean isActivity){
        FlutterBridge.sendDataToFlutterModule(data,isActivity);
    }

    public static long getCurrentServerTime(){
        return PSUtil.getCurrentServerTime();
    }

    /**
     * Maps sent to a status word: 0 gives "not_sent" plus the not-sent code, 1 gives "sent", 2
     * gives "click". Any other value leaves both strings empty. Example: sent 0 with notSentCode 3
     * logs "not_sent" and "3".
     */
    public static void sendXpromoNotifTracking(String notifsShownStatus, String gamesInstalledOrDownloadStatusInfo, Integer sent, Integer notSentCode){
        String notLogs = "", lastNotStatus = "";
        switch(sent){
            case 0:
                notLogs = "not_sent";
                lastNotStatus = notSentCode.toString();
                break;
            case 1:
                notLogs = "sent";
                break;
            case 2:
                notLogs = "click";
                break;
            default:
                break;
        }
        Track.trackCounterNative("XPROMO", notifsShownStatus, gamesInstalledOrDownloadStatusInfo,
                "xpromo_notif", notLogs, lastNotStatus, "", "1", "");
    }

    /**
     * Passes the list string unchanged to XPromoUtil's installed-apps check.
     */
    public static boolean areAnyOfTheAppsAvailable(String listOfApps) {
        return XPromoUtil.areAnyOfTheAppsInstalled(listOfApps);
    }

}
