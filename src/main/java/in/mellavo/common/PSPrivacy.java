package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

// All the android side code for checking privacy flutter
public class PSPrivacy {

    /**
     * Every message below carries this route so Dart can dispatch it to the data privacy handler.
     */
    private final static String FLUTTER_ROUTE_NAME = "data_privacy";

    // Asks dart to send a cancel deletion request.
    public static void triggerCancelDeleteRequestOnDart() {
        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("route", FLUTTER_ROUTE_NAME);
            msgInfo.put("action", "sendCancelDeletionRequest");

        } catch (Exception ignored) {
        }
        // If a put fails, the message is still sent with whatever keys were added before the
        // failure.
        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
    }

    /**
     * Asks dart to refresh the status of pending data privacy requests.
     */
    public static void triggerStatusUpdateForDataPrivacyRequestsOnDart() {
        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("route", FLUTTER_ROUTE_NAME);
            msgInfo.put("action", "updateDataRequestStatus");

        } catch (Exception ignored) {
        }
        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
    }

    // Asks dart to check and, if needed, send a cancel deletion request on login.
    public static void checkAndCancelDeleteRequestOnLogin(String refId, String gid) {
        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("route", FLUTTER_ROUTE_NAME);
            msgInfo.put("action", "checkAndSendCancelDeletionRequestOnLogin");
            // A null refId or gid leaves that key out, since JSONObject.put with null removes the
            // mapping.
            msgInfo.put("refId", refId);
            msgInfo.put("gid", gid);

        } catch (Exception ignored) {

        }
        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
    }

    public static void sendDataPrivacyStatesToGame(String dataCollect) {
        Log.d("wordsearch", "Flutter call back to native:" + dataCollect);
        // Called from dart to pass the privacy data to the game.
        GameSpecific.updateUserPrivacyDataFromDart(dataCollect);
    }

}
