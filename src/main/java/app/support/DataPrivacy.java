/*
 * Logs a privacy message received from Flutter and forwards it unchanged to
 * GameBridge.sendPrivacyData.
 */
package app.support;

import android.util.Log;

import app.mediation.GameBridge;

public class DataPrivacy {

    public static void sendToNative(String message) {
        Log.d("wordsearch", "Flutter call back to native:" + message);
        GameBridge.sendPrivacyData(message);
    }

}
