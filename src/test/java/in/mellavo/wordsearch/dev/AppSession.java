/*
 * Runs the app interactively. MainActivity runs under Robolectric on the game clock, and stdout
 * shows every message the native side sends toward Dart and the game servers' log. Each stdin line
 * is either a console command or a method-channel call into the app. run() first prepares the
 * device: servers, install service, alarm auto-scheduling and any Play Store referrer lines given
 * first. It then builds the activity and loops: handle one line, idle the main looper, and open
 * any activity the app started. The command helpers share the controller and the recorded
 * lifecycle state; tap() reads that state to replay the steps Android takes before handing a
 * notification intent to the activity.
 */
package in.mellavo.wordsearch.dev;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.platform.GameConstants;

import audioads.AudioAdsManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.MaxAdServer;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.google.android.finsky.externalreferrer.PlayStoreRegistration;
import com.welsavel.ignite.cl.IgniteRemoteService;
import com.welsavel.ignite.cl.IgniteServiceRegistration;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.flutter.FlutterViewActivity;
import in.mellavo.wordsearch.DartSide;
import in.mellavo.wordsearch.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

import standin.GameServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test (its name keeps it out of surefire): MainActivity under Robolectric, with stdin as the
 * Dart side. A line "method {json}" is a call on the method channel; every message the native
 * side sends is printed.
 */
@RunWith(GameClockRunner.class)
public class AppSession {
    /**
     * The channel that call() invokes methods on, through the activity's Dart executor.
     */
    static final String METHOD_CHANNEL = "in.mellavo.flutter.method";
    private final PrintStream out = System.out;
    private ActivityController<MainActivity> controller;
    /**
     * Name of the last lifecycle step. It starts as resume because setup() leaves the activity
     * resumed, and tap() branches on it.
     */
    private String state = "resume";

    @Test
    public void run() throws Exception {
        // Every message the native side sends toward Dart arrives here and is printed with its
        // channel.
        DartExecutor.dartProgram = (channel, message) -> out.println("[dart <- " + channel + "] " + message);
        GameServers.log = line -> out.println("[server] " + line);
        GameServers.start();
        DartSide.setUpDevice();
        // the device's install service, offering two sister games
        IgniteServiceRegistration.install(RuntimeEnvironment.getApplication());
        IgniteRemoteService.setCatalog(GameConstants.gamePackages[0], GameConstants.gamePackages[1]);
        // alarms go off when idle or fire passes their time
        ShadowAlarmManager.setAutoSchedule(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        // leading "referrer ..." lines put the Play Store on the device before MainActivity reads it
        in.mark(1 << 16);
        for (String first; (first = in.readLine()) != null && first.startsWith("referrer "); in.mark(1 << 16)) {
            playStore(first.substring(9).trim());
        }
        in.reset();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        out.println("[console] MainActivity is up. Lines: <method> <json args> | idle <ms>"
                + " | lifecycle pause|resume|stop|restart|destroy | permission grant|deny | ignite catalog|fail … | quit");
        String line;
        // readLine returns null at end of input, which ends the session just like quit.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                try {
                    // A failing command is printed and the loop continues, so one bad line does
                    // not end the session.
                    handle(line);
                } catch (Exception e) {
                    out.println("[console] error: " + e);
                }
                // Running the main looper after every line lets replies and posted work now due
                // happen before the next command is read.
                shadowOf(Looper.getMainLooper()).idle();
                openStartedActivities();
            }
        }
    }

    /** Activities the app started: FlutterViewActivity opens, others are printed. */
    private void openStartedActivities() {
        Intent intent;
        // Drains every activity start the application recorded. Only FlutterViewActivity is built
        // and run, with its intent; the others are just printed.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.println("[device] started " + intent);
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(FlutterViewActivity.class.getName())) {
                Robolectric.buildActivity(FlutterViewActivity.class, intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void handle(String line) throws Exception {
        // Splits at the first run of whitespace into the command word and the rest. For example,
        // "fire 3" gives fire and 3, and a JSON argument stays whole even if it contains spaces.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "idle":
                // Advancing the main looper's clock is also what lets auto-scheduled alarms go
                // off.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                out.println("[console] " + arg + " ms passed");
                break;
            case "lifecycle":
                lifecycle(arg);
                break;
            case "alarms":
                Notifications.alarms(out);
                break;
            case "fire":
                // Without an argument, fire uses type 1 and tap uses index 0.
                Notifications.fire(out, arg.isEmpty() ? 1 : Integer.parseInt(arg));
                break;
            case "notifications":
                Notifications.list(out);
                break;
            case "tap":
                tap(Notifications.tap(out, arg.isEmpty() ? 0 : Integer.parseInt(arg)));
                break;
            case "permission":
                answerPermission(arg.equals("grant"));
                break;
            case "ignite":
                ignite(arg.split("\\s+", 3));
                break;
            case "sister": case "query": case "await": case "file":
                SharingConsole.handle(parts[0], arg, out);
                break;
            case "dartfile":
                dartFile(arg.split("\\s+", 2));
                break;
            case "ads":
                ads(arg.split("\\s+"));
                break;
            case "fb":
                facebook(arg);
                break;
            case "adjust":
                adjust();
                break;
            case "referrer-broadcast":
                // Sends the legacy install-referrer broadcast with the argument as its referrer
                // extra.
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", arg));
                break;
            case "deeplink":
                // The URI reaches the running activity through onNewIntent as an ACTION_VIEW
                // intent.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "result":
                String[] codes = arg.split("\\s+");
                // Arguments are requestCode then resultCode, delivered with an empty data intent.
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
                // Any other word is a method name. Its arguments are decoded by Dart.decode, or
                // are null when the line holds only the method.
                call(parts[0], arg.isEmpty() ? null : Dart.decode(arg));
        }
    }

    // a tapped notification's intent reaches the single-top MainActivity as Android hands it over
    private void tap(Intent intent) {
        if (intent == null) {
            return;
        } else if (state.equals("stop")) {
            if (GameSpecific.shouldGameRestart()) {
                out.println("[console] more than 5 min in the background: the game restarts itself (System.exit(2))");
            }
            lifecycle("restart");
        } else if (state.equals("resume")) {
            // Android pauses a resumed activity before onNewIntent, so this branch pauses first,
            // and the activity is resumed after the intent in every branch.
            lifecycle("pause");
        }
        controller.newIntent(intent);
        out.println("[console] onNewIntent");
        lifecycle("resume");
    }

    private void lifecycle(String step) {
        // Recorded before the step runs, for tap() to choose which steps to replay.
        state = step;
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

    /** The user answers the notification-permission dialog the app asked for. */
    private void answerPermission(boolean grant) {
        MainActivity activity = controller.get();
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
            // On denial the rationale flag is also set, so shouldShowRequestPermissionRationale
            // answers true for this permission.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // The result goes to the activity directly, with request code 3225 and one grant result
        // matching the choice.
        activity.onRequestPermissionsResult(3225, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        out.println("[console] permission " + (grant ? "granted" : "denied"));
    }

    /** The install service's settings: "catalog pkg,pkg" (read at connect), "fail code [message]" (0: succeed). */
    private void ignite(String[] args) {
        if (args[0].equals("catalog")) {
            // A bare catalog command sets an empty catalog; otherwise the list is split on commas.
            IgniteRemoteService.setCatalog(args.length > 1 ? args[1].split(",") : new String[0]);
        } else if (args[0].equals("fail")) {
            // The split keeps at most three parts, so the message may contain spaces. For example,
            // "fail 31 Not enough storage" gives code 31 with that message; without a message,
            // null is passed.
            IgniteRemoteService.setInstallFailure(Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        } else {
            throw new IllegalArgumentException("unknown ignite setting " + args[0]);
        }
        out.println("[console] install service: " + String.join(" ", args));
    }

    /** Writes a file as the Dart side does (app_flutter/flutter-<name>), e.g. ws_native_data.json. */
    private void dartFile(String[] args) throws Exception {
        // Util.getFlutterFilePath maps the name to the path the app reads. Parent folders are
        // created first, and splitting only at the first whitespace lets the contents contain
        // spaces.
        File file = new File(Util.getFlutterFilePath(args[0]));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), args[1].getBytes(UTF_8));
        out.println("[console] wrote " + file);
    }

    /**
     * Outcomes of the ad services: "fail <adUnitId|*> on|off", "cpm <adUnitId|*> <usd>", "skip on|off",
     * "click on|off", "nobid <slot|*> on|off", "bid <usd>"; "state" prints what the ad services hold.
     */
    private void ads(String[] args) {
        // Only the last token is read as on or off. For cpm and bid that token is the number, so
        // the flag goes unused.
        boolean on = args[args.length - 1].equals("on");
        switch (args[0]) {
            case "fail": MaxAdServer.setLoadFails(args[1], on); break;
            case "cpm": MaxAdServer.setNetworkCpm(args[1], Double.parseDouble(args[2])); break;
            case "skip": MaxAdServer.setUserSkipsRewarded(on); break;
            case "click": MaxAdServer.setUserClicks(on); break;
            case "nobid": DTBAdRequest.setNoBid(args[1], on); break;
            case "bid": DTBAdRequest.setBidCpm(Double.parseDouble(args[1])); break;
            case "state":
                adsState();
                // state prints and returns without echoing the command.
                return;
            default: throw new IllegalArgumentException("unknown ads setting " + args[0]);
        }
        out.println("[console] ads: " + String.join(" ", args));
    }

    private void adsState() {
        Activity activity = controller.get();
        out.println("[console] MAX user=" + AppLovinSdk.getInstance(activity).getUserIdentifier()
                + " consent=" + AppLovinPrivacySettings.hasUserConsent(activity) + " doNotSell="
                + AppLovinPrivacySettings.isDoNotSell(activity) + " debuggerShown=" + AppLovinSdk.getMediationDebuggerShownCount()
                + " apsRequests=" + DTBAdRequest.getRequestCount() + " audioConsent=" + AudioAdsManager.getInstance().hasConsent());
        // Only direct children of the content view are checked. A gravity of TOP prints top and
        // any other value prints bottom.
        ViewGroup root = activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof MaxAdView) {
                MaxAdView v = (MaxAdView) root.getChildAt(i);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                out.println("[console] banner " + v.getAdUnitId() + (lp.gravity == Gravity.TOP ? " top" : " bottom")
                        + " height=" + lp.height + "px visible=" + (v.getVisibility() == View.VISIBLE)
                        + " background=#" + Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()));
            }
        }
    }

    /** "referrer <referrer> [<click s> <install begin s>]", "referrer unsupported" or "referrer unavailable". */
    private void playStore(String arg) {
        String[] parts = arg.split("\\s+");
        // "unavailable" installs a Play Store that cannot be bound, and "unsupported" installs an
        // old version; neither sets a referrer. Otherwise the first token is the referrer, and
        // missing click and install-begin times default to 0 and -1.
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
            // substring(9) drops the word fail-next and leaves the message to fail the next login
            // with.
            LoginManager.failNextLogin(arg.substring(9).trim());
        } else if (arg.equals("events")) {
            for (AppEventsLogger.LoggedEvent event : AppEventsLogger.getLoggedEvents()) {
                out.println("[facebook event] " + event);
            }
        } else {
            throw new IllegalArgumentException("fb cancel-next|fail-next <message>|events");
        }
    }

    private void adjust() {
        // Prints each recorded event with its partner and callback parameters, then the referrers,
        // deep links and attribution seen so far.
        for (AdjustEvent event : Adjust.events) {
            out.println("[adjust event] " + event.eventToken + " partner " + event.partnerParameters
                    + " callback " + event.callbackParameters);
        }
        AdjustAttribution attribution = Adjust.getAttribution();
        out.println("[adjust] referrers " + Adjust.referrers + " deep links " + Adjust.deepLinks + " attribution "
                + (attribution == null ? null : attribution.trackerName + " tracker " + attribution.trackerToken));
    }

    private void call(String method, Object arguments) {
        // The call enters through the activity's engine as if Dart had made it, and the callback
        // prints whichever of success, error or notImplemented the app answers.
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
