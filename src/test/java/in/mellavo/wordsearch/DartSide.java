package in.mellavo.wordsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.wordsearch.dev.Dart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The Dart side for tests: starts MainActivity, calls the method channel, keeps what native sends. */
public class DartSide {
    /**
     * Every message native sent to Dart, parsed, in the order it was sent.
     */
    public final List<JSONObject> messages = new ArrayList<>();
    public final ActivityController<MainActivity> controller;

    public DartSide() {
        // Native messages are JSON strings. Anything else fails the test at the point it is sent.
        DartExecutor.dartProgram = (channel, message) -> {
            try {
                messages.add(new JSONObject((String) message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        setUpDevice();
        // a new engine: its channels are built again (the flag is static and outlives a test)
        FlutterBridge.setChannelsInitialized(false);
        // a new process: tracking drops an event repeated within one second of the clock, and an
        // earlier test's clock can have passed through the same second (the map is static too)
        ReflectionHelpers.setStaticField(Track.class, "trackingMap", new HashMap<String, Boolean>());
        // The activity is taken through create, start and resume, so lifecycle tests begin from a
        // resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** What a phone has and Robolectric leaves unset: the wall clock, an id, a SIM, battery, memory. */
    public static void setUpDevice() {
        // Robolectric's clock, which game code reads, starts at boot time
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 × 1,048,576 = 4,294,967,296 bytes, which is 4 GiB.
        memory.totalMem = 4096L * 1048576L;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /** Calls a method as Dart would and returns the reply: the value, "error:<code>" or "notImplemented". */
    public Object call(String method, String jsonArgs) throws Exception {
        // The reply stays "no reply" if the channel has not answered by the time the looper goes
        // idle.
        Object[] reply = {"no reply"};
        controller.get().getFlutterEngine().getDartExecutor().invokeMethod("in.mellavo.flutter.method", method,
                jsonArgs == null ? null : Dart.decode(jsonArgs), new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void error(String code, String msg, Object details) { reply[0] = "error:" + code; }
                    public void notImplemented() { reply[0] = "notImplemented"; }
                });
        // This runs what the call posted to the main looper, so replies given there are caught.
        idle(0);
        return reply[0];
    }

    public void idle(long ms) {
        // This advances Robolectric's clock by ms and runs every task that falls due, which also
        // moves the device clock the game reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The messages sent on a route with that action (or any action when null). */
    public List<JSONObject> on(String route, String action) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages) {
            // A message without a route reads as "" and never matches.
            if (route.equals(m.optString("route")) && (action == null || action.equals(m.optString("action")))) {
                found.add(m);
            }
        }
        return found;
    }
}
