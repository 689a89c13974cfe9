package in.mellavo.wordsearch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.wordsearch.dev.Dart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Dart side for tests: starts MainActivity, calls the method channel, keeps what native sends. */
public class DartSide {
    public final List<JSONObject> messages = new ArrayList<>();
    public final ActivityController<MainActivity> controller;

    public DartSide() {
        DartExecutor.dartProgram = (channel, message) -> {
            try {
                messages.add(new JSONObject((String) message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        // the bridge's statics outlive a test; a new engine needs its channels built again
        FlutterBridge.setChannelsInitialized(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a method as Dart would and returns the reply: the value, "error:<code>" or "notImplemented". */
    public Object call(String method, String jsonArgs) throws Exception {
        Object[] reply = {"no reply"};
        controller.get().getFlutterEngine().getDartExecutor().invokeMethod("in.mellavo.flutter.method", method,
                jsonArgs == null ? null : Dart.decode(jsonArgs), new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void error(String code, String msg, Object details) { reply[0] = "error:" + code; }
                    public void notImplemented() { reply[0] = "notImplemented"; }
                });
        idle(0);
        return reply[0];
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The messages sent on a route with that action (or any action when null). */
    public List<JSONObject> on(String route, String action) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages) {
            if (route.equals(m.optString("route")) && (action == null || action.equals(m.optString("action")))) {
                found.add(m);
            }
        }
        return found;
    }
}
