/*
 * Drives the local-notification code end to end on a fixed clock. Each test writes the game's
 * native data file, then either calls through the Dart method channel or broadcasts alarm intents
 * straight to AlarmReceiver. It then reads back the scheduled alarms, the posted notifications and
 * the latest "local:" tracking event. After start() the clock reads T plus one second, and time
 * moves forward through dart.idle, so every expected offset is measured from T. The tests that
 * expect a post stop the activity first; the first delivery in the rules test is refused as
 * app_open while the activity is still resumed.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import in.mellavo.AlarmReceiver;
import in.mellavo.Game;
import in.mellavo.Util;
import in.mellavo.common.PSUtil;
import in.mellavo.wordsearch.dev.GameClockRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Local notifications: alarms set from the game's data, the receiver's rules and posts, the click. */
@RunWith(GameClockRunner.class)
public class LocalNotificationsTest {
    // a Friday, 12:00 UTC, after the clock DartSide sets (now)
    private static final long T = ZonedDateTime.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
            .truncatedTo(ChronoUnit.DAYS).plusHours(12).toEpochSecond();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keys added by at13 build up here for the whole test. Each later data file still holds the
     * earlier keys unless a call overwrites them.
     */
    private final JSONObject gameData = new JSONObject();
    private DartSide dart;

    @Before
    public void start() throws Exception {
        // A UTC default zone keeps T's 12:00, the daily slot times and at13's midnight arithmetic
        // in one zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(T * 1000);
        // With auto-scheduling, an alarm fires once idling moves the clock past its trigger time,
        // which the alarm and tap tests depend on.
        ShadowAlarmManager.setAutoSchedule(true);
        // game statics kept from an earlier test: the data read before
        ReflectionHelpers.setStaticField(Game.class, "game", null);
        dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        // After this idle the clock reads T plus 1 s, the base the offsets asserted below are
        // built on.
        dart.idle(1000);
    }

    @Test
    public void setupDailyAlarmSchedulesWhatTheDataFileSays() throws Exception {
        // Each stored timestamp is T plus a fixed offset. They come back unchanged as types 6 to 9
        // below: rret 7200, wtet 21600, rrnts 3600, d0nts 1800.
        data("{\"nrm\":10,\"nov\":true,\"wtv\":true,\"wtsu\":true,\"wtet\":" + (T + 6 * 3600) + ",\"rrnts\":"
                + (T + 3600) + ",\"rret\":" + (T + 7200) + ",\"vd0d1\":true,\"coh\":0,\"d0nts\":" + (T + 1800) + "}");
        assertEquals("true", dart.call("gameSpecific", "{\"a\":\"setupDailyAlarm\"}"));
        assertEquals("true", dart.call("gameSpecific", "{\"a\":\"sendTestNotif\"}"));

        // Keyed by the type in each alarm's info extra, so the sorted map prints in type order.
        // Each value is the trigger time in seconds after T, tagged daily when the alarm repeats.
        TreeMap<Integer, String> alarms = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            int type = new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("info")).getInt("type");
            alarms.put(type, (alarm.triggerAtTime / 1000 - T) + (alarm.interval > 0 ? " daily" : ""));
        }
        // seconds after 12:00: slots 9:30, 17, 13, 19 plus 10 min (9:40 has passed: tomorrow), the test
        // notification 5 s after 12:00:01, the timestamps
        assertEquals("{1=78000 daily, 2=18600 daily, 3=4200 daily, 4=25800 daily, 5=6, 6=7200, 7=21600, 8=3600,"
                + " 9=1800}", alarms.toString());
    }

    @Test
    public void alarmPostsTheNotificationOfItsType() throws Exception {
        // The river race time T+60 falls inside the 60 s idle below, since the clock already reads
        // T+1 s.
        data("{\"rrnts\":" + (T + 60) + ",\"rret\":" + (T + 3600) + "}");
        // Stopping the activity keeps the receiver from refusing the post as app_open, as it does
        // in the rules test.
        dart.controller.pause().stop();
        dart.call("gameSpecific", "{\"a\":\"setupDailyAlarm\"}");
        dart.idle(60000);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one post, because the daily slot alarms all fall later in the day than T+61 s.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.notification_title_river_race_motivation_json),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_msg_river_race_motivation_json),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notif_icon_large, notification.getSmallIcon().getResId());
        assertEquals("Word Search", notification.getChannelId());
        assertEquals("local:sent:C0:rr_motivation:8:text::1:", last());
    }

    @Test
    public void tapOpensMainActivityAndTracksTheClick() throws Exception {
        dart.call("gameSpecific", "{\"a\":\"sendTestNotif\"}");
        // The test notification's alarm is set 5 s ahead, so 6 s of idling fires it and posts the
        // notification.
        dart.idle(6000);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);

        // Sending the content intent records a start of MainActivity on the shadow application.
        // That intent is then handed to the activity with newIntent so the click gets tracked.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        dart.controller.newIntent(started);
        dart.idle(0);
        assertEquals("local:click:C0:brain:5:text::1:", last());
    }

    @Test
    public void rulesDecideWhetherToPostAndTrackWhyNot() throws Exception {
        data("{\"rrnts\":" + (T + 60) + ",\"rret\":" + (T + 86400) + "}");
        // The activity is still resumed from start(), so this first delivery is refused as
        // app_open.
        assertEquals("local:not_sent:C0:brain:1:text:app_open:1:", deliver(1));
        dart.controller.pause().stop();
        assertEquals("local:sent:C0:brain:1:text::1:", deliver(1));
        // Right after a send, type 3 is refused as sent_recently, and its event carries no copy
        // name.
        assertEquals("local:not_sent:C0::3::sent_recently:1:", deliver(3));
        // the fourth send of the day is the last
        assertEquals("local:sent:C0:brain:5:text::1:", deliver(5));
        // The outcome of this delivery is left unchecked; only the next type 8 delivery is
        // asserted to post.
        deliver(8);
        assertEquals("local:sent:C0:rr_motivation:8:text::1:", deliver(8));
        assertEquals("local:not_sent:C0:rr_motivation:8:text:limit_reached:1:", deliver(8));
        // Subtracting the current clock makes the idle land exactly on T plus 11.5 h, 23:30 UTC
        // the same day, whatever time has already passed.
        dart.idle((T + 11 * 3600 + 1800) * 1000 - PSUtil.getCurrentTimestampMs());
        assertEquals("local:not_sent:C0::1::early_or_late:1:", deliver(1));
        // river race is sent at night too, so it reaches the daily cap
        assertEquals("local:not_sent:C0:rr_motivation:8:text:limit_reached:1:", deliver(8));
    }

    @Test
    public void rulesPickTheCopyFromTheGameData() throws Exception {
        dart.controller.pause().stop();
        assertEquals("local:sent:C0:event_start:2:text::1:", at13("{wtv:true,wtsne:true}", 2));
        // no stored end time: no event is about to end
        assertEquals("local:trigger_notif:C0::6:::1:", at13("{}", 6));
        assertEquals("local:sent:C0:daily_reward_1:1:text::1:", at13("{drv:true,drndr:3,drndt:NOW}", 1));
        assertEquals("local:sent:C0:daily_challenge_1:1:text::1:", at13("{drv:false,sdcnc:true}", 1));
        assertEquals("local:sent:C0:daily_challenge_2:3:text::1:", at13("{}", 3));
        assertEquals("local:sent:C0:dc_streak_urgent:4:text::1:", at13("{vds:true,dcs:1,sd:3}", 4));
        assertEquals("local:sent:L5:country:1:text::1:", at13("{vds:false,ll:LAPSED5}", 1));
        assertEquals("local:not_sent:L16::1::no_match:1:", at13("{ll:LAPSED16}", 1));
        File config = new File(app.getFilesDir(), "notif.json");
        Files.write(config.toPath(), "{\"2\":{\"10\":{\"t\":\"Hello\",\"m\":\"From the config\"}}}".getBytes());
        at13("{ll:0,sdcnc:false,tnv:2,uln:false,fpn:'" + config + "'}", 1);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From the config", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lapsedDayWithoutCopyPostsNothing() throws Exception {
        dart.controller.pause().stop();
        // day 3 has a copy only in the daily rewards variant
        assertEquals("local:not_sent:L3::1::no_match:1:", at13("{ll:LAPSED3}", 1));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /** At the next 13:00, with these keys added to the data file, the alarm of that type goes off. */
    private String at13(String keys, int type) throws Exception {
        long now = PSUtil.getCurrentTimestampMs();
        // Floors the clock to UTC midnight and adds 13 h. For example, at 12:00:01 the target is
        // 13:00 the same day, an idle of 3 599 000 ms.
        long next = now / 86400000L * 86400000L + 13 * 3600000L;
        // After an earlier at13 and its 1 s delivery the clock reads 13:00:01, which is past
        // today's target. The next day's 13:00 is used instead, so consecutive calls land on
        // consecutive days.
        dart.idle((next > now ? next : next + 86400000L) - now);
        int day = Util.getDayOfYear();
        // NOW becomes a timestamp in seconds, 60 s before the current time. The LAPSED tokens
        // become the day of year 7, 18 or 5 days back. The keys use org.json's lenient form,
        // unquoted names and single-quoted strings, which JSONObject accepts.
        JSONObject add = new JSONObject(keys.replace("NOW", "" + (PSUtil.getCurrentTimestampMs() / 1000 - 60))
                .replace("LAPSED5", "" + (day - 7)).replace("LAPSED16", "" + (day - 18)).replace("LAPSED3", "" + (day - 5)));
        // Merged into gameData, so keys from earlier calls in the same test stay in the file. For
        // example, the bare {} for type 3 still carries the earlier drv and sdcnc values.
        for (Iterator<String> it = add.keys(); it.hasNext(); ) {
            String key = it.next();
            gameData.put(key, add.get(key));
        }
        data(gameData.toString());
        return deliver(type);
    }

    private String deliver(int type) throws Exception {
        // The info extra carries only the type, so the receiver's rules run at once without
        // waiting for a scheduled alarm.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("info", "{\"type\":" + type + "}"));
        dart.idle(1000);
        return last();
    }

    private String last() throws Exception {
        String last = null;
        // Keeps the latest tracking event whose data starts with local: and skips the other
        // tracking events. Returns null when none has arrived.
        for (JSONObject tracked : dart.on("psUtil", "tracking")) {
            last = tracked.getString("data").startsWith("local:") ? tracked.getString("data") : last;
        }
        return last;
    }

    private void data(String json) throws Exception {
        // The file sits in app_flutter beside the files directory, as flutter-ws_native_data.json.
        // Each write replaces its whole content.
        File file = new File(app.getFilesDir().getParentFile(), "app_flutter/flutter-ws_native_data.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes());
    }
}
