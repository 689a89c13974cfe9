/*
 * Answers the Dart method calls that FlutterBridge.onMethodCall does not match itself, and is
 * reached from the default branch of that switch. A handled case reads its named arguments from
 * the call, passes them to a game or utility helper, and returns true. Most cases reply on the
 * result themselves. xPromoDTIS instead hands both the call and the result to
 * FlutterInstallBridge. An unknown name returns false without replying, so the caller still owns
 * the result and can send notImplemented.
 */
package app.server;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import app.platform.FlutterInstallBridge;

import in.mellavo.GameSpecific;
import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;

/**
 * Handles flutter method calls which are not covered by the switch in FlutterBridge.
 */
public class ExtraMethodHandler {

    /**
     * @param call   the incoming MethodCall
     * @param result the MethodChannel.Result to respond on
     * @return true if this method was handled here, false if the caller should
     *         continue with its own default handling.
     */
    public static boolean handle(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {

            // ───────────────────────────────────────────────────────────────
            // CROSS-GAME DATA SHARING
            // ───────────────────────────────────────────────────────────────
            case "gettingSharedData": {
                // Arguments are read as strings and passed on unchanged. call.argument yields null
                // for a missing key, and that null is passed on as well.
                String androidBundleIds = call.argument("androidBundleIds");
                String androidGameIds   = call.argument("androidGameIds");
                PSPNGameSpecific.gettingSharedData(androidBundleIds, androidGameIds);
                // The reply is null and is sent after the helper returns, so Dart learns only that
                // the call finished.
                result.success(null);
                return true;
            }

            case "shareDataBetweenGames": {
                String allGamesData     = call.argument("allGamesData");
                String crossGameProgress = call.argument("crossGameProgress");
                PSPNGameSpecific.shareDataBetweenGames(allGamesData, crossGameProgress);
                result.success(null);
                return true;
            }

            // ───────────────────────────────────────────────────────────────
            // QUEST NOTIFICATIONS
            // ───────────────────────────────────────────────────────────────
            case "updateQuestNotifs": {
                // These are boxed types because a missing argument arrives as null. They are
                // handed to saveNotifData as they are, without defaults.
                Integer dailyQuestUnlockTime    = call.argument("dailyQuestUnlockTime");
                Boolean shouldShowDailyQuestNotif = call.argument("shouldShowDailyQuestNotif");
                Boolean isDailyQuestCompleted   = call.argument("isDailyQuestCompleted");
                PSPNGameSpecific.saveNotifData(dailyQuestUnlockTime, shouldShowDailyQuestNotif, isDailyQuestCompleted);
                result.success(null);
                return true;
            }

            // ───────────────────────────────────────────────────────────────
            // URL / APP LAUNCHING
            // ───────────────────────────────────────────────────────────────
            case "launchUrl": {
                String url = call.argument("url");

                PSUtil.openUrl(url);
                result.success(null);
                return true;
            }

            case "launchAnotherApp": {
                String bundleId = call.argument("bundleId");
                PSUtil.launchAnotherGame(bundleId);
                result.success(null);
                return true;
            }

            case "areAnyOfTheAppsAvailable": {
                String listOfApps = call.argument("listOfApps");
                // Unlike the two launch cases, this reply carries a value, which is the boolean
                // the helper returned.
                boolean available = PSPNGameSpecific.areAnyOfTheAppsAvailable(listOfApps);
                result.success(available);
                return true;
            }

            // ───────────────────────────────────────────────────────────────
            // PSPN / INTER-GAME MODULE INFO
            // ───────────────────────────────────────────────────────────────
            case "onPspnModuleInteracted": {
                String method = call.argument("method");
                String args   = call.argument("args");
                GameSpecific.sendCallBack(method, args);
                result.success(null);
                return true;
            }

            case "getInstalledApps": {
                // bundleIds and gameIds are parallel comma separated lists
                String bundleIdsCsv = call.argument("bundleIds");
                String gameIdsCsv   = call.argument("gameIds");
                // The -1 limit keeps trailing empty fields, so "a,b," splits into three entries
                // and stays the same length as a gameIds list of the same shape.
                String[] bundleIds  = bundleIdsCsv.split(",", -1);
                String[] gameIds    = gameIdsCsv.split(",", -1);
                List<String> installedGameIds = new java.util.ArrayList<>();
                // Entries are paired by index, and gameIds[i] is kept only when bundleIds[i] is
                // installed. Example: bundleIds "p,q" and gameIds "7,9" with only q installed
                // reply ["9"].
                for (int i = 0; i < bundleIds.length; i++) {
                    if (PSUtil.isAppInstalled(bundleIds[i])) {
                        installedGameIds.add(gameIds[i]);
                    }
                }
                // The list keeps the order of bundleIds and is empty when no listed app is
                // installed.
                result.success(installedGameIds);
                return true;
            }

            // No reply is sent here, because result travels to FlutterInstallBridge together with
            // the call.
            case "xPromoDTIS":
                FlutterInstallBridge.onMethodCall(call, result);
                return true;

            // Returning false tells FlutterBridge that nothing has replied to this call yet.
            default:
                return false;
        }
    }
}
