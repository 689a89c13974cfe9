/*
 * Robolectric tests of the data this game exchanges with other installed games. SisterApps
 * installs packages and the rows they share. DartSide calls native, and the tests check the pspn
 * messages, this game's content provider, the quests file and the intents that were started.
 * Reading and writing shared data run on AsyncTasks, so each such call is followed by await before
 * any assertion.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.wordsearch.dev.SisterApps;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossGameSharingTest {
    /**
     * The last field of a shared string. A row whose last field has neither this id form nor the
     * one below, such as "not-an-id", is passed over.
     */
    static final String ADV_ID = "1a780f3d-490a-4091-93d1-b73d6951e4cc";
    static final String ADJUST_ID = "0123456789abcdef0123456789abcdef";
    private DartSide dart;

    @Before
    public void start() throws Exception {
        FlutterBridge.setChannelsInitialized(false);
        dart = new DartSide();
        // Unlike CoreJobsTest, there is no idle here, so timed work is not yet run when a test
        // starts.
        dart.call("dartChannelInitialized", "{}");
    }

    /** Lets the AsyncTasks queued so far finish, then runs what they posted. */
    private void await() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in queue order, so this latch opens only
        // after every task queued before it has finished. idle(0) then delivers what those tasks
        // posted to the main looper without moving the clock.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        dart.idle(0);
    }

    private JSONObject sharedData() throws Exception {
        // Reads only the first processSharedData message, so a test that asks twice must clear
        // messages in between.
        return new JSONObject(dart.on("pspn", "processSharedData").get(0).getString("params"));
    }

    @Test
    public void gettingSharedDataSendsTheNewestValidSisterData() throws Exception {
        SisterApps.install("in.mellavo.wordtrip").share(9, "9:a:b:c:d:e:" + ADV_ID, 100, "{\"c\":1}");
        SisterApps.install("in.crossword.wordplanet").share(15, "1:x_15:a:b:c:d:e:" + ADJUST_ID, 200, "{\"c\":2}");
        SisterApps.install("in.mellavo.tripcross").share(11, "11:a:b:c:d:e:not-an-id", 300, "{\"c\":3}");
        SisterApps.install("in.cardgame.solitaire");
        // The bundle ids and game ids are matched by position. Game 11 has the newest row, at 300,
        // but its id is not valid. Of the rows left, game 15 at 200 beats game 9 at 100, and the
        // uninstalled or silent packages add nothing.
        dart.call("gettingSharedData", "{\"androidBundleIds\":\"in.mellavo.wordtrip,in.crossword.wordplanet,"
                + "in.mellavo.tripcross,in.cardgame.solitaire,in.mellavo.wordbingo\",\"androidGameIds\":\"9,15,11,16,20\"}");
        await();
        JSONObject data = sharedData();
        assertEquals(15, data.getInt("game_id"));
        assertEquals(200, data.getLong("last_update"));
        assertEquals("1:x_15:a:b:c:d:e:" + ADJUST_ID, data.getString("allGamesData"));
        assertEquals("{\"c\":2}", data.getString("crossGameProgress"));
    }

    @Test
    public void gettingSharedDataWithoutSistersSendsNothingAndMismatchedListsUseTheDefaults() throws Exception {
        // With no sisters, the reply still arrives, with game_id 0 and empty allGamesData.
        dart.call("gettingSharedData", "{\"androidBundleIds\":\"\",\"androidGameIds\":\"\"}");
        await();
        JSONObject data = sharedData();
        assertEquals(0, data.getInt("game_id"));
        assertEquals("", data.getString("allGamesData"));

        // Cleared so that sharedData reads the reply to the next call and not this one.
        dart.messages.clear();
        SisterApps.install("in.mellavo.wordtrip").share(9, "9:a:b:c:d:e:" + ADV_ID, 100, "");
        // One bundle id against two game ids still yields game 9 for the only installed sister.
        dart.call("gettingSharedData", "{\"androidBundleIds\":\"in.mellavo.wordtrip\",\"androidGameIds\":\"9,11\"}");
        await();
        assertEquals(9, sharedData().getInt("game_id"));
    }

    @Test
    public void shareDataBetweenGamesIsWhatSistersReadFromThisGamesProvider() throws Exception {
        dart.idle(5000);
        // Two shares for game 22 in turn. The provider must keep a single row that holds the later
        // progress.
        for (String progress : new String[] {"{\"s\":1}", "{\"s\":2}"}) {
            dart.call("shareDataBetweenGames", "{\"allGamesData\":\"22:a:b:c:d:e:" + ADV_ID
                    + "\",\"crossGameProgress\":" + JSONObject.quote(progress) + "}");
            await();
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://in.mellavo.wordsearch.PROVIDER"), null, null, new String[] {"22"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("22:a:b:c:d:e:" + ADV_ID, c.getString(c.getColumnIndex("allGamesData")));
            assertEquals("{\"s\":2}", c.getString(c.getColumnIndex("crossGameProgress")));
            assertEquals(PSUtil.getCurrentServerTime(), c.getLong(c.getColumnIndex("lastUpdate")));
        }
    }

    @Test
    public void updateQuestNotifsWritesTheQuestsNotificationFile() throws Exception {
        // The values must be written unchanged to flutter-notif_ws_quests.json under app_flutter
        // in the data dir.
        dart.call("updateQuestNotifs",
                "{\"dailyQuestUnlockTime\":1700000000,\"shouldShowDailyQuestNotif\":true,\"isDailyQuestCompleted\":false}");
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "app_flutter/flutter-notif_ws_quests.json");
        JSONObject quests = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(1700000000, quests.getInt("dailyQuestUnlockTime"));
        assertTrue(quests.getBoolean("shouldShowDailyQuestNotif"));
        assertFalse(quests.getBoolean("isDailyQuestCompleted"));
    }

    @Test
    public void launchUrlStartsAViewIntent() throws Exception {
        // The URL opens as an ACTION_VIEW intent carrying the same data string.
        dart.call("launchUrl", "{\"url\":\"https://example.com/help\"}");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());
    }

    @Test
    public void launchAnotherAppStartsAnInstalledSisterOnly() throws Exception {
        // A package that is not installed starts nothing. After install, the launch intent targets
        // that package.
        dart.call("launchAnotherApp", "{\"bundleId\":\"in.mellavo.wordtrip\"}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SisterApps.install("in.mellavo.wordtrip");
        dart.call("launchAnotherApp", "{\"bundleId\":\"in.mellavo.wordtrip\"}");
        assertEquals("in.mellavo.wordtrip",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void getInstalledAppsAnswersTheGameIdsOfInstalledPackages() throws Exception {
        SisterApps.install("in.cardgame.solitaire");
        // Of game ids 9, 16 and 22, only those whose package is present come back, in list order.
        // This game's own package counts too.
        assertEquals(Arrays.asList("16", "22"), dart.call("getInstalledApps",
                "{\"bundleIds\":\"in.mellavo.wordtrip,in.cardgame.solitaire,in.mellavo.wordsearch\",\"gameIds\":\"9,16,22\"}"));
    }

    @Test
    public void areAnyOfTheAppsAvailableAnswersFromInstalledPackages() throws Exception {
        // The list is split on "^", and the answer is true as soon as any one package is
        // installed.
        assertEquals(false, dart.call("areAnyOfTheAppsAvailable", "{\"listOfApps\":\"in.mellavo.wordtrip^in.tripeaks.solitaire\"}"));
        SisterApps.install("in.tripeaks.solitaire");
        assertEquals(true, dart.call("areAnyOfTheAppsAvailable", "{\"listOfApps\":\"in.mellavo.wordtrip^in.tripeaks.solitaire\"}"));
    }

    @Test
    public void onPspnModuleInteractedSendsItsArgsToDart() throws Exception {
        // args is itself a JSON string, and its route and action become those of the message sent
        // to Dart.
        dart.call("onPspnModuleInteracted", "{\"method\":\"m\",\"args\":\"{\\\"route\\\":\\\"pspn\\\",\\\"action\\\":\\\"tap\\\"}\"}");
        assertEquals(1, dart.on("pspn", "tap").size());
    }

    @Test
    public void pauseAndResumeAskTheQuestsModuleToShareAndGetData() throws Exception {
        // Pausing asks the pspn module to share data once, and resuming asks it to fetch shared
        // data once.
        dart.controller.pause();
        assertEquals(1, dart.on("pspn", "shareDataBetweenGames").size());
        dart.controller.resume();
        assertEquals(1, dart.on("pspn", "gettingSharedData").size());
    }
}
