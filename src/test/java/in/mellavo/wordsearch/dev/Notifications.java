/*
 * Prints and drives local notifications for the dev console through Robolectric's shadow
 * AlarmManager and NotificationManager. fire idles the main looper up to each next alarm so it is
 * delivered on time, and tap sends a notification's content intent and reports the activity it
 * started. All state lives in the Robolectric application's system services, so each call sees
 * what the game and earlier console steps left there. The index tap takes counts the same
 * getActiveNotifications array that list numbers, so it matches list's output while nothing is
 * posted or cancelled in between.
 */
package in.mellavo.wordsearch.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The console's side of local notifications: the alarms AlarmManager holds (fired at their time),
 * the notifications posted and their taps.
 */
final class Notifications {
    private Notifications() {
    }

    static void alarms(PrintStream out) {
        out.println("[console] now " + time(System.currentTimeMillis()));
        // Sorted in a copy by trigger time, so the printout runs earliest first whatever order the
        // shadow holds them in.
        List<ScheduledAlarm> alarms = new ArrayList<>(alarmManager().getScheduledAlarms());
        alarms.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        for (ScheduledAlarm alarm : alarms) {
            out.println("[alarm] " + describe(alarm));
        }
        if (alarms.isEmpty()) {
            out.println("[console] no alarms");
        }
    }

    /** Lets time pass to each next alarm, which AlarmManager delivers then (a repeating one is set again). */
    static void fire(PrintStream out, int count) {
        for (int i = 0; i < count; i++) {
            // Asked again on each pass, because delivering one alarm can set another (a repeating
            // one is set again); count is thus the number of alarms fired, not of alarms listed
            // now.
            ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
            if (next == null) {
                out.println("[console] no alarms");
                return;
            }
            out.println("[console] firing " + describe(next));
            // An overdue alarm gives a negative gap, clamped to 0; an alarm 1 s late waits 0 ms.
            long wait = Math.max(0, next.triggerAtTime - System.currentTimeMillis());
            // Idling the main looper for the gap moves Robolectric's clock to the trigger time and
            // runs what is due by then, the alarm's delivery included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
    }

    static void list(PrintStream out) {
        StatusBarNotification[] posted = notificationManager().getActiveNotifications();
        // The printed i is the position in this array, which tap takes to pick the same
        // notification.
        for (int i = 0; i < posted.length; i++) {
            Notification n = posted[i].getNotification();
            // The small icon's id is shown as its resource name, and the tap target is the intent
            // the content PendingIntent wraps, read from its shadow without sending it.
            out.println("[notification " + i + "] id " + posted[i].getId() + " channel " + n.getChannelId()
                    + " title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" text \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" small icon "
                    + app().getResources().getResourceName(n.getSmallIcon().getResId())
                    + (n.getLargeIcon() != null ? " large icon" : "")
                    + " tap -> " + extras(shadowOf(n.contentIntent).getSavedIntent()));
        }
        if (posted.length == 0) {
            out.println("[console] no notifications");
        }
    }

    /** Sends the notification's content intent (the system cancels an auto-cancel one) and returns the activity intent. */
    static Intent tap(PrintStream out, int index) throws Exception {
        StatusBarNotification[] all = notificationManager().getActiveNotifications();
        // An index at or past the end prints a message and returns null instead of an intent.
        if (index >= all.length) {
            out.println("[console] no notification " + index);
            return null;
        }
        StatusBarNotification posted = all[index];
        Notification notification = posted.getNotification();
        // Cleared first, so the started-activity queue read below holds only what this tap starts.
        shadowOf(app()).clearNextStartedActivities();
        notification.contentIntent.send();
        // Acts as the system does for auto-cancel: the notification is removed by the tag and id
        // it was posted under, so a later list no longer shows it.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app().getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
        }
        // The first activity started since the clear above, which is the one the tap opened.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        out.println("[console] tap starts " + intent.getComponent().getClassName() + " " + extras(intent));
        return intent;
    }

    private static String describe(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // interval is in milliseconds and above zero only for repeating alarms, so a daily alarm
        // prints "every 86400 s" and a one-shot alarm prints no interval.
        return time(alarm.triggerAtTime) + (alarm.interval > 0 ? " every " + alarm.interval / 1000 + " s" : "")
                + " -> " + intent.getComponent().getClassName() + " " + extras(intent);
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        List<String> pairs = new ArrayList<>();
        if (extras != null) {
            // Keys go through a TreeSet so they print in sorted order whatever the Bundle's order;
            // extras b=2 and a=1 print as [a=1, b=2].
            for (String key : new TreeSet<>(extras.keySet())) {
                pairs.add(key + "=" + extras.get(key));
            }
        }
        return pairs.toString();
    }

    private static String time(long ms) {
        // Formats in the JVM's default time zone and appends whole epoch seconds; 1700000000123 ms
        // ends with (1700000000).
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(ms)) + " (" + ms / 1000 + ")";
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
