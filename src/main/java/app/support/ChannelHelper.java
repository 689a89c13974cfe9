/*
 * Routes mini-game method calls from Flutter to native handlers. handleCall reads the action from
 * the "a" argument, copies a fixed set of optional game fields into one JSON object, then
 * dispatches by action. Most actions end in NotificationScheduler.isFeatureEnabled with a
 * "psMiniGamesObj."-prefixed key and a string payload. The asset-download and object-reveal
 * actions go straight to GameBridge.sendMessage instead. Actions that carry no data send an empty
 * string as the payload.
 */
package app.support;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import app.mediation.GameBridge;
import app.mediation.NotificationScheduler;

import org.json.JSONObject;

public class ChannelHelper {
    /**
     * Only the listed keys that are present are copied, so a call with none of them yields the
     * payload "{}", and a call with only score=12 yields {"score":12}. The JSON is built for every
     * action, even though only handleMiniGamesData, closeGame, assetsDownloaded and objectRevealed
     * use it. An action not in the switch does nothing, and the method returns true in every case
     * that does not throw.
     */
    public static boolean handleCall(MethodCall call) {
        String action = call.argument("a");
        JSONObject data = new JSONObject();

        try {
            if (call.hasArgument("eventType")) {
                data.put("eventType", call.argument("eventType"));
            }
            if (call.hasArgument("ticketsLeft")) {
                data.put("ticketsLeft", call.argument("ticketsLeft"));
            }
            if (call.hasArgument("score")) {
                data.put("score", call.argument("score"));
            }
            if (call.hasArgument("wordsSolved")) {
                data.put("wordsSolved", call.argument("wordsSolved"));
            }
            if (call.hasArgument("longestWordFound")) {
                data.put("longestWordFound", call.argument("longestWordFound"));
            }
            if (call.hasArgument("invalidWordsCount")) {
                data.put("invalidWordsCount", call.argument("invalidWordsCount"));
            }
            if (call.hasArgument("objectIndex")) {
                data.put("objectIndex", call.argument("objectIndex"));
            }
            if (call.hasArgument("objectsRevealedInSceneCount")) {
                data.put("objectsRevealedInSceneCount", call.argument("objectsRevealedInSceneCount"));
            }
            if (call.hasArgument("objectsRevealedInStageCount")) {
                data.put("objectsRevealedInStageCount", call.argument("objectsRevealedInStageCount"));
            }
        } catch (Exception e) {}
        switch (action) {
            case "handleMiniGamesData":
                handleMiniGamesData(data);
                break;
            case "closeGame":
                closeGame(data);
                break;
            case "startRewardedVideo":
                // This passes the Flutter method name, not one of the call's arguments, as the
                // event payload.
                startRewardedVideo(call.method);
                break;
            case "playInterstitial":
                playInterstitial();
                break;
            case "onPlayAnotherAction":
                onPlayAnotherAction();
                break;
            case "updatePSContentCheckAndDownloadStatus":
                updateContentStatus();
                break;
            case "initComplete":
                // gameName and resp are cast to String, so these arguments must be strings when
                // present.
                initComplete((String) call.argument("gameName"));
                break;
            case "respHandler":
                handleResponse((String) call.argument("resp"));
                break;
            case "assetsDownloaded":
                GameBridge.sendMessage("psMiniGamesObj.letterHuntAssetsDownloaded", data.toString());
                break;
            case "objectRevealed":
                GameBridge.sendMessage("psMiniGamesObj.letterHuntObjectRevealed", data.toString());
                break;
        }
        return true;
    }

    public static void closeGame(JSONObject data) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling " + "closeGame");
        String dataPayload = data.toString();
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.closeGame", dataPayload);
    }

    public static void handleMiniGamesData(JSONObject data) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling " + "handleMiniGamesData");
        String dataPayload = data.toString();
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.handleMiniGamesData", dataPayload);
    }

    public static void updateContentStatus() {
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }
    public static void playInterstitial() {
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.playInterstitial", "");
    }
    public static void onPlayAnotherAction() {
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.onPlayAnotherAction", "");
    }
    public static void initComplete(String event) {
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.miniGameInitComplete", event);
    }
    public static void startRewardedVideo(String event) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling " + "startRewardedVideo");
        NotificationScheduler.isFeatureEnabled("psMiniGamesObj.startRewardedVideo", event);
    }
    public static void handleResponse(String resp) {
        // Each backslash is doubled before forwarding, so a response containing a\b is forwarded
        // as a\\b.
        resp = resp.replace("\\", "\\\\");
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling " + "respHandler " + resp);
        // An exception from the forwarding call is logged at debug level and not rethrown, so
        // handleCall still returns true.
        try{
            NotificationScheduler.isFeatureEnabled("psMiniGamesObj.respHandler", resp);
        } catch (Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling " + "respHandler catch " + e.toString());
        }
    }
}
