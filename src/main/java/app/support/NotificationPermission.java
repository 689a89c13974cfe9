/*
 * Answers Flutter's notification-permission queries from static helpers. handleCall maps the "a"
 * action to one check and returns its boolean as the string "true" or "false". Permission checks
 * use an activity stored by setActivity and return false while none is set. The enabled check uses
 * TrackingManager.context instead, so that context must be set first. sendNotifPermState sends
 * permission results back through GameBridge.sendPermissionResult.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import app.mediation.GameBridge;
import in.mellavo.common.TrackingManager;

public class NotificationPermission extends AppCompatActivity {
    private static Activity activity = null;

    public static void setActivity(Activity activity) {
        try {
            NotificationPermission.activity = activity;
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Checks POST_NOTIFICATIONS against the stored activity; a missing activity or any exception
     * gives false.
     */
    public static boolean isNotifPermGranted() {
        try {
            if (activity != null) {
                return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    /**
     * Returns true only when a permission dialog was requested. It returns false when the
     * permission is already granted, no activity is set or the request throws. The user's answer
     * arrives later through the activity's permission-result callback, not here.
     */
    public static boolean requestNotifPermission() {
        if (isNotifPermGranted()) {
            Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: permission already granted");
            return false;
        }

        try {
            // request permission if activity is not null
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3225);
                Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: requesting permission");
                return true;
            }
        } catch (Exception e) {
            Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: exception " + e.getMessage());
            ErrorReporter.report(e);
        }
        Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: in general false");
        return false;
    }

    public static void sendNotifPermState(boolean isGranted) {
        GameBridge.sendPermissionResult(isGranted, "1", "0");
    }

    /**
     * True when Android says a rationale should be shown; this is the value the
     * tappedOnDontAllowOnce action reports.
     */
    public static boolean shouldShowRationale() {
        try {
            if (activity != null) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    /**
     * On Android O and later, notifications count as enabled only if the app-level switch is on
     * and no channel has importance NONE, so one muted channel makes the result false. Older
     * versions use the app-level check alone.
     */
    public static boolean areNotificationsEnabled2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) TrackingManager.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!nm.areNotificationsEnabled()) {
                return false;
            }
            List<NotificationChannel> channels = nm.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(TrackingManager.context).areNotificationsEnabled();
        }
    }

    public static String handleCall(MethodCall call) {
        String action = call.argument("a");
        String actionResult = null;
        Log.d("wordsearch", "flutter handle Dart Call PSNotifPermAndroid - action:" + action);
        switch (action) {
            case "areNotificationsEnabled":
                actionResult = "" + areNotificationsEnabled2();
                break;
            case "isNotifPermGrantedAndroid":
                actionResult = "" + isNotifPermGranted();
                break;
            case "tappedOnDontAllowOnce":
                actionResult = "" + shouldShowRationale();
                break;
            case "requestNotifPermissionPopup":
                actionResult = "" + requestNotifPermission();
                break;
            // Unknown actions fall through and return null rather than a string.
            default:
        }
        return actionResult;
    }
}
