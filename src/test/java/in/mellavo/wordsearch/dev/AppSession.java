package in.mellavo.wordsearch.dev;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.google.android.finsky.externalreferrer.PlayStoreRegistration;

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
import org.robolectric.shadows.ShadowLog;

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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        // leading "referrer ..." lines put the Play Store on the device before MainActivity reads it
        in.mark(1 << 16);
        for (String first; (first = in.readLine()) != null && first.startsWith("referrer "); in.mark(1 << 16)) {
            playStore(first.substring(9).trim());
        }
        in.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        out.println("[console] MainActivity is up. Lines: <method> <json args> | idle <ms>"
                + " | lifecycle pause|resume|stop|restart|destroy | quit");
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
            case "fb":
                facebook(arg);
                break;
            case "adjust":
                adjust(arg);
                break;
            case "referrer-broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", arg));
                break;
            case "deeplink":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "result":
                String[] codes = arg.split("\\s+");
                shadowOf(controller.get()).callOnActivityResult(Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), new Intent());
                break;
            case "log":
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if (item.msg != null && item.msg.contains(arg)) {
                        out.println("[log " + item.tag + "] " + item.msg);
                    }
                }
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

    /** "referrer <referrer> [<click s> <install begin s>]", "referrer unsupported" or "referrer unavailable". */
    private void playStore(String arg) {
        String[] parts = arg.split("\\s+");
        boolean bindable = !arg.equals("unavailable");
        if (!arg.equals("unsupported") && bindable) {
            GetInstallReferrerService.setReferrer(parts[0], parts.length > 1 ? Long.parseLong(parts[1]) : 0,
                    parts.length > 2 ? Long.parseLong(parts[2]) : -1);
        }
        PlayStoreRegistration.install(RuntimeEnvironment.getApplication(), arg.equals("unsupported")
                ? PlayStoreRegistration.OLD_VERSION : PlayStoreRegistration.CURRENT_VERSION, bindable);
        out.println("[console] Play Store installed: " + arg);
    }

    private void facebook(String arg) {
        if (arg.equals("cancel-next")) {
            LoginManager.cancelNextLogin();
        } else if (arg.startsWith("fail-next")) {
            LoginManager.failNextLogin(arg.substring(9).trim());
        } else if (arg.equals("events")) {
            for (AppEventsLogger.LoggedEvent event : AppEventsLogger.getLoggedEvents()) {
                out.println("[facebook event] " + event);
            }
        } else {
            throw new IllegalArgumentException("fb cancel-next|fail-next <message>|events");
        }
    }

    private void adjust(String arg) {
        if (arg.startsWith("verify ")) {
            AdjustPurchase.setNextState(ADJPVerificationState.valueOf("ADJPVerificationState" + arg.substring(7).trim()));
            return;
        }
        for (AdjustEvent event : Adjust.events) {
            out.println("[adjust event] " + event.eventToken + " partner " + event.partnerParameters
                    + " callback " + event.callbackParameters);
        }
        AdjustAttribution attribution = Adjust.getAttribution();
        out.println("[adjust] referrers " + Adjust.referrers + " deep links " + Adjust.deepLinks + " attribution "
                + (attribution == null ? null : attribution.trackerName + " tracker " + attribution.trackerToken));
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
