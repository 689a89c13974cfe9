/*
 * Static pass-throughs that let callers reach the platform, server, support and game code from one
 * class, each method forwarding its arguments unchanged to one other static method and returning
 * its result where there is one.
 */
package app.mediation;

import app.platform.QuestStateWriter;
import app.platform.ShareUtils;
import app.server.FlutterBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;

/**
 * Static helpers that delegate to the platform, server and notification code.
 */
public class BridgeFacade {

    /**
     * The boolean returned by NotificationScheduler.isFeatureEnabled is dropped here, so callers
     * get no result.
     */
    public static void isFeatureEnabled(String key, String value) {
        NotificationScheduler.isFeatureEnabled(key, value);
    }

    public static boolean isPackageInstalled(String name) {
        return ShareUtils.isAnyPackageInstalled(name);
    }

    public static long getSessionTime() {
        return NativeBridge.getSessionTime();
    }

    public static void syncSharedData(String key, String result) {
        ShareUtils.syncSharedData(key, result);
    }

    public static void fetchSharedData(String game, String key) {
        ShareUtils.fetchSharedData(game, key);
    }

    public static void writeQuestState(int questLength, boolean premium, boolean isAttribute) {
        QuestStateWriter.writeQuestState(questLength, premium, isAttribute);
    }

    /**
     * GameBridge.isValidPurchase returns true for any sku and token, so this does too.
     */
    public static boolean isValidPurchase(String sku, String token) {
        return GameBridge.isValidPurchase(sku, token);
    }

    public static void sendMessage(String msg, boolean urgent) {
        FlutterBridge.sendMessage(msg, urgent);
    }

    public static void reportError(Exception e) {
        ErrorReporter.logException(e);
    }
}
