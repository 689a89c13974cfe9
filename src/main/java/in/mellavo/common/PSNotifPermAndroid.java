/*
 * Holds a static activity reference and answers notification-permission questions from Dart
 * through handleDartCall. handleDartCall dispatches on the "a" argument and returns each boolean
 * result as the string "true" or "false". init must run first: every permission method checks the
 * stored activity and returns false while it is null, and exceptions are reported to Analytics
 * instead of being thrown. Permission checks use the POST_NOTIFICATIONS runtime permission, while
 * areNotificationsEnabled asks the notification manager through Track.context instead. The user's
 * answer comes back through callBackOnRequestPermissionResult, which hands the game the "1"/"0"
 * codes for granted and denied.
 */
package in.mellavo.common;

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

import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

public class PSNotifPermAndroid extends AppCompatActivity {
    /**
     * Set only by init and shared by all permission methods, which treat null as "not granted" or
     * "cannot ask".
     */
    static private Activity activity = null;
    /**
     * String codes passed to the game alongside the boolean result in
     * callBackOnRequestPermissionResult.
     */
    final static private String PERMISSION_GRANTED = "1";
    final static private String PERMISSION_DENIED = "0";

    public static void init(Activity act) {
        try {
            activity = act;
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns true only when an activity is set and the check reports PERMISSION_GRANTED; a null
     * activity or a thrown exception both give false.
     */
    public static boolean isNotifPermGrantedAndroid() {
        try {
            if (activity != null)
                return (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Returns true only when the system request was actually issued. False means the permission
     * was already held, no activity was set, or the request threw. The user's choice arrives later
     * and asynchronously, not as this return value.
     */
    public static boolean requestNotifPermissionPopup() {
        if (isNotifPermGrantedAndroid()) {
            Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: permission already granted");
            return false;
        }
        try {
            if (activity != null) {
                // Android hands this code back with the result to the activity's
                // onRequestPermissionsResult, where it identifies this request.
                final int REQUEST_CODE_NOTIF_PERM = 3225;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_NOTIF_PERM);
                Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: requesting permission");
                return true;
            }
        } catch (Exception e) {
            Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: exception " + e.getMessage());

            Analytics.logException(e);
        }
        Log.d("wordsearch", "notif permission: requestNotifPermissionPopup: in general false");
        return false;
    }

    /**
     * shouldShowRequestPermissionRationale is true after the user has declined the prompt without
     * opting out of further prompts. It is false both before any prompt and after a permanent
     * denial, so a false result cannot tell those two cases apart.
     */
    public static boolean tappedOnDontAllowOnce() {
        try {
            if (activity != null) {
                Boolean askedPermissionOnce = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.POST_NOTIFICATIONS);
                return askedPermissionOnce;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Forwards the outcome together with both string codes, so the game side can pick the code it
     * reports.
     */
    public static void callBackOnRequestPermissionResult(boolean permissionStatus) {
        GameSpecific.callBackOnRequestPermissionResult(permissionStatus, PERMISSION_GRANTED, PERMISSION_DENIED);
    }

    /**
     * On API 26 and above, notifications count as enabled only if the app-level switch is on and
     * no channel has importance NONE. For example, with one of three channels blocked the method
     * returns false, and an app with no channels returns true. Older versions rely on
     * NotificationManagerCompat alone.
     */
    public static boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reads the service through Track.context, not through the activity stored by init.
            final NotificationManager mNotificationManager = (NotificationManager) Track.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!mNotificationManager.areNotificationsEnabled()) {
                return false;
            }

            List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();

            for (NotificationChannel channel : notificationChannels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;
        } else {
            return NotificationManagerCompat.from(Track.context).areNotificationsEnabled();
        }
    }

    public static String handleDartCall(MethodCall call) {

        String action = call.argument("a");
        Log.d("wordsearch", "flutter handle Dart Call PSNotifPermAndroid - action:" + action);
        // Stays null for an unrecognised action, so Dart then receives null instead of a string.
        String sendStringBack = null;

        switch (action) {
            case "tappedOnDontAllowOnce":
                // Concatenating with an empty string turns each boolean into "true" or "false" for
                // the Dart side.
                sendStringBack = "" + tappedOnDontAllowOnce();
                break;
            case "isNotifPermGrantedAndroid":
                sendStringBack = "" + isNotifPermGrantedAndroid();
                break;
            case "requestNotifPermissionPopup":
                sendStringBack = "" + requestNotifPermissionPopup();
                break;
            case "areNotificationsEnabled":
                sendStringBack = "" + areNotificationsEnabled();
                break;
            default:
                break;
        }

        return sendStringBack;
    }
}
