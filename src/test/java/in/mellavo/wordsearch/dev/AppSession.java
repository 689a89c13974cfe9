package in.mellavo.wordsearch.dev;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;

import in.mellavo.wordsearch.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test (its name keeps it out of surefire): MainActivity under Robolectric, with stdin as the
 * Dart side. A line "method {json}" is a call on the method channel; every message the native
 * side sends is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
    static final String METHOD_CHANNEL = "in.mellavo.flutter.method";
    private final PrintStream out = System.out;
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        DartExecutor.dartProgram = (channel, message) -> out.println("[dart <- " + channel + "] " + message);
        // the device's battery, which Robolectric leaves unset
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        out.println("[console] MainActivity is up. Lines: <method> <json args> | idle <ms>"
                + " | lifecycle pause|resume|stop|restart|destroy | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                try {
                    handle(line);
                } catch (Exception e) {
                    out.println("[console] error: " + e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void handle(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "idle":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                out.println("[console] " + arg + " ms passed");
                break;
            case "lifecycle":
                lifecycle(arg);
                break;
            case "sister": case "query": case "await": case "started": case "file":
                SharingConsole.handle(parts[0], arg, out);
                break;
            default:
                call(parts[0], arg.isEmpty() ? null : Dart.decode(arg));
        }
    }

    private void lifecycle(String step) {
        switch (step) {
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "stop": controller.stop(); break;
            case "restart": controller.restart(); break;
            case "destroy": controller.destroy(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        out.println("[console] " + step);
    }

    private void call(String method, Object arguments) {
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.invokeMethod(METHOD_CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                out.println("[reply " + method + "] " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                out.println("[reply " + method + "] error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                out.println("[reply " + method + "] not implemented");
            }
        });
    }
}
