/*
 * Robolectric tests that drive MainActivity through DartSide, which calls the Flutter method
 * channel as Dart would and records every JSON message native sends back. Each test starts from a
 * new activity that has received dartChannelInitialized and ten seconds of main-looper time. Tests
 * then check either the reply of dart.call or the messages picked out by route and action with
 * dart.on. They cover lifecycle forwarding and the long-background restart, profile updates,
 * device queries, the in-app update flow, the notification permission, and server time and
 * tracking. The last test groups smaller calls: experiments, a mini game, toasts, crash logging
 * and a second Flutter view.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.mellavo.GameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GameServers;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Rebuilt for each test in start, so every test reads only its own message log and its own
     * activity controller.
     */
    private DartSide dart;

    @Before
    public void start() throws Exception {
        // The forceUpdate test sets update availability and the flow result through static calls,
        // so they are reset before a new activity can read them.
        AppUpdateManager.reset();
        dart = new DartSide();
        // The first call Dart makes in a session. The 10 s idle then runs anything native posted
        // up to that far ahead on the main looper, so the assertions start from a settled state.
        dart.call("dartChannelInitialized", "{}");
        dart.idle(10000);
    }

    /**
     * Rescans the whole log on each call and keeps the data string of every psUtil/tracking
     * message in the order sent, so it also sees events sent after an earlier call.
     */
    private List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (JSONObject m : dart.on("psUtil", "tracking")) {
            events.add(m.optString("data"));
        }
        return events;
    }

    @Test
    public void lifecycleReachesDartAndLongBackgroundRestarts() {
        // Each lifecycle step must reach Dart exactly once on the psUtil route.
        dart.controller.pause().stop();
        assertEquals(1, dart.on("psUtil", "onPause").size());
        assertEquals(1, dart.on("psUtil", "onStop").size());
        // 299 s in the background is still below the restart threshold, while 301 s further down
        // passes it, so the limit lies between the two.
        dart.idle(299000);
        assertFalse(GameSpecific.shouldGameRestart());
        dart.controller.restart();
        assertEquals(1, dart.on("psUtil", "onRestart").size());
        // Coming back from the background resets the stored background time to 0, so the next stop
        // starts counting again from zero.
        assertEquals(0, MainActivity.getBackGroundTime());

        dart.controller.pause().stop();
        dart.idle(301000);
        assertTrue(GameSpecific.shouldGameRestart());
    }

    @Test
    public void profileUpdatesUserAndDart() throws Exception {
        // A reply of 1 means the call was handled. The newest message to Dart carries the email
        // under "ce", and the newest after the country call carries it under "cc".
        assertEquals(1, dart.call("updateNameEmail", "{\"name\":\"Ann\",\"email\":\"ann@example.com\"}"));
        assertEquals("Ann", User.get().getChosenName());
        assertEquals("ann@example.com", dart.messages.get(dart.messages.size() - 1).getString("ce"));
        assertEquals(1, dart.call("updateChosenCountry", "{\"cc\":\"IN\"}"));
        assertEquals("IN", dart.messages.get(dart.messages.size() - 1).getString("cc"));
    }

    @Test
    public void psutilAnswersFromTheDevice() throws Exception {
        Activity activity = dart.controller.get();
        // The psutil action is chosen by "a", and each answer comes back as a string, so the width
        // is compared as text.
        assertEquals("" + activity.getResources().getDisplayMetrics().widthPixels,
                dart.call("psutil", "{\"a\":\"getDeviceWidth\"}"));
        assertEquals(Build.VERSION.RELEASE, dart.call("psutil", "{\"a\":\"getOsVersion\"}"));
        assertEquals(Build.MODEL, dart.call("psutil", "{\"a\":\"getDeviceModel\"}"));
        // 147 is the versionCode of the build under test. The update test below offers 148 against
        // it.
        assertEquals("147", dart.call("psutil", "{\"a\":\"versionCode\"}"));
        assertEquals("true", dart.call("psutil", "{\"a\":\"isOnline\"}"));
        // The advertiser id native reported in its first native/blockingCalls message must match
        // what psutil answers later.
        String advertiserId = dart.on("native", "blockingCalls").get(0).getString("advertiserId");
        assertEquals(advertiserId, dart.call("psutil", "{\"a\":\"getAdvertiserId\"}"));
        // An unknown action succeeds with null, while args without "a" fail with the error code
        // "error".
        assertNull(dart.call("psutil", "{\"a\":\"noSuchAction\"}"));
        assertEquals("error:error", dart.call("psutil", "{}"));
    }

    @Test
    public void forceUpdateRunsTheStoreFlowAndTracksItsEnd() throws Exception {
        // With no update set, type 2 only sends updateInfraResumeGameFlow once, so Dart carries on
        // with the game.
        dart.call("psutil", "{\"a\":\"forceUpdate\",\"type\":\"2\"}");
        dart.idle(1000);
        assertEquals(1, dart.on("psUtil", "updateInfraResumeGameFlow").size());

        // Version 148 is newer than the installed 147 and the user cancels the store flow. Type 1
        // must then track both the dialog view and its close as soft, with version 147.
        AppUpdateManager.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, 148);
        AppUpdateManager.setFlowResult(Activity.RESULT_CANCELED);
        dart.call("psutil", "{\"a\":\"forceUpdate\",\"type\":\"1\"}");
        dart.idle(1000);
        assertTrue(tracked().contains("dialog:force_update:view:soft:147::::"));
        assertTrue(tracked().contains("dialog:force_update:close:soft:147::::"));
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() throws Exception {
        // Before the grant, the check answers "false" and the popup request answers "true" after
        // asking with request code 3225.
        assertEquals("false", dart.call("PSNotifPermAndroid", "{\"a\":\"isNotifPermGrantedAndroid\"}"));
        assertEquals("true", dart.call("PSNotifPermAndroid", "{\"a\":\"requestNotifPermissionPopup\"}"));
        assertEquals(3225, shadowOf(dart.controller.get()).getLastRequestedPermission().requestCode);

        // The grant is made on the shadow first so that the later check sees it. The result for
        // code 3225 then reaches Dart with permStatus "1", and a new request answers "false"
        // because nothing is left to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dart.controller.get().onRequestPermissionsResult(3225,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("1", dart.on("notifPermission", "callBackOnRequestPermissionResult").get(0).getString("permStatus"));
        assertEquals("true", dart.call("PSNotifPermAndroid", "{\"a\":\"isNotifPermGrantedAndroid\"}"));
        assertEquals("false", dart.call("PSNotifPermAndroid", "{\"a\":\"requestNotifPermissionPopup\"}"));
    }

    @Test
    public void trackingAndServerTimeGoToTheGameServers() throws Exception {
        List<String> received = new ArrayList<>();
        // Every request the game servers receive is appended to received, so the asserts below can
        // match on paths and bodies.
        GameServers.log = received::add;
        GameServers.start();
        // The native data file sits in app_flutter beside the files dir. Its "tr" value ref42 is
        // the refid the adjust event below must carry.
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(),
                "app_flutter/flutter-ws_native_data.json");
        data.getParentFile().mkdirs();
        Files.writeString(data.toPath(), "{\"tr\":\"ref42\",\"pi\":\"ps42\"}");
        dart.idle(3600 * 1000); // the device's clock runs an hour ahead of the server's
        // Real wall-clock seconds. The device clock is an hour past this after the idle above.
        long now = Instant.now().getEpochSecond();

        // Failing servers: resume triggers a request, and the loop waits up to 200 × 20 ms = 4 s
        // of real time for it to arrive. Because the answer fails, server time keeps following the
        // device clock, more than 3500 s ahead of now.
        GameServers.failing = true;
        dart.controller.pause().resume();
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(20);
            dart.idle(10);
        }
        Thread.sleep(200);
        dart.idle(10);
        assertTrue(PSUtil.getCurrentServerTime() - now > 3500);

        GameServers.failing = false;
        received.clear();
        dart.controller.pause().resume();
        dart.call("gameSpecific", "{\"a\":\"adjustEvent\",\"refid\":\"ref42\",\"eventToken\":\"t\",\"eventName\":\"level_up\"}");
        // The loop stops only once at least two requests have arrived and the server time is
        // within 5 s of real time, or after about 4 s.
        for (int i = 0; i < 200 && (received.size() < 2 || PSUtil.getCurrentServerTime() - now > 5); i++) {
            Thread.sleep(20);
            dart.idle(10);
        }
        assertTrue(received.toString(), received.stream().anyMatch(r -> r.contains("login/rest") && r.contains("ping")));
        assertTrue(received.toString(), received.stream().anyMatch(r -> r.contains("tracking/rest")
                && r.contains("ref42:runtime:adjust_event:level_up:native")));
        // The local timestamp still follows the device clock, an hour ahead, while the server time
        // now matches real time within 5 s.
        assertTrue(PSUtil.getCurrentTimestamp() - now > 3500);
        assertTrue(Math.abs(PSUtil.getCurrentServerTime() - now) < 5);
        data.delete();
    }

    @Test
    public void experimentsMiniGamesAndMisc() throws Exception {
        // The psciRenderRateInterstitials experiment answers "0" here.
        assertEquals("0", dart.call("experiment", "{\"name\":\"psciRenderRateInterstitials\"}"));

        // The call answers true and forwards the index, 3, to Dart in the newest message.
        assertEquals(true, dart.call("LetterHunt", "{\"a\":\"objectRevealed\",\"objectIndex\":3}"));
        assertEquals(3, dart.messages.get(dart.messages.size() - 1).getInt("objectIndex"));

        dart.call("showNativeToast", "{\"msg\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Counts earlier exceptions so that the one logged here is read by index.
        int before = FirebaseCrashlytics.exceptions.size();
        dart.call("logFlutterException", "{\"e\":\"boom\",\"s\":\"#0 Foo.bar (package:x/y.dart:12:5)\"}");
        StackTraceElement top = FirebaseCrashlytics.exceptions.get(before).getStackTrace()[0];
        assertEquals("Foo.bar:12", top.getClassName() + "." + top.getMethodName() + ":" + top.getLineNumber());

        dart.call("initializeCustomView", "{}");
        // initializeCustomView must start FlutterViewActivity as the next activity.
        assertEquals(FlutterViewActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
