/*
 * Runs the handshake and message flow between native code and the Dart side of one Flutter engine.
 * setActivity builds the channels and installs onMethodCall, but outgoing messages pass only after
 * Dart calls dartChannelInitialized, which runs sendConfig. Until then, messages sent with
 * forceQueue wait in queuedMessages and all others are dropped. sendConfig may put a config
 * message at the head of that queue, and flushQueue then sends one queued message per timer tick.
 * Incoming calls are dispatched by method name, and names not matched here go to
 * ExtraMethodHandler, with notImplemented as the last answer.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import in.mellavo.GameSpecific;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.FacebookWrapper;
import in.mellavo.common.PSMiniGames;
import in.mellavo.common.PSNotifPermAndroid;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import app.server.ExtraMethodHandler;
import ads.AudioAdsBridge;

/**
 * Static bridge between the native side and the Dart side over two channels. A method channel
 * carries Dart calls in, and a string message channel carries messages out. All state is static,
 * so there is one bridge per process, tied to the last engine passed to setActivity.
 */
public class FlutterBridge {
    /**
     * Set by setActivity. initChannels reads its DartExecutor, and
     * FlutterViewActivity.provideFlutterEngine hands this same engine to the activity.
     */
    public static FlutterEngine flutterEngine;
    /**
     * Used for runOnUiThread on non-immediate sends and as the context for launching
     * FlutterViewActivity. It is replaced on each setActivity call.
     */
    public static Activity activity;
    /**
     * Both channels stay null until initChannels runs with an engine set.
     */
    private static MethodChannel methodChannel;
    private static BasicMessageChannel<String> messageChannel;
    /**
     * This is the gate checked by both the two- and three-argument sendDataToFlutterModule.
     */
    private static Boolean channelsReady = false;

    /**
     * Created lazily by queueMessage, so null and empty both mean there is nothing to flush.
     * flushQueue removes an entry only after it has been sent.
     */
    private static ArrayList<QueuedMessage> queuedMessages = null;

    /**
     * Cleared when an immediate message is sent while clearSessionOnCritical is set.
     * FlutterViewActivity reads it in onCreate.
     */
    private static boolean sessionOpen = false;
    /**
     * The four-argument sendDataToFlutterModule swaps this value for a single call and then
     * restores it.
     */
    private static boolean clearSessionOnCritical = true;
    private static boolean flutterBannerPositionTop = false;

    public static boolean isSessionOpen() {
        return sessionOpen;
    }

    /**
     * Creates both channels and registers the Dart call handler. This does not set channelsReady.
     * That flag becomes true only when Dart calls dartChannelInitialized, or through
     * setChannelsInitialized.
     */
    private static Boolean initChannels() {
        // Without an engine there is no DartExecutor to bind to, so nothing is built and false is
        // returned.
        if (flutterEngine == null) {
            Log.e("FlutterBridge","Channels being initialized before FlutterEngine, ensure FlutterBridge.setActivity is called first");
            return false;
        }

        Log.i("FlutterBridge", "Attempting to initialize flutter channels");

        // Once the handshake has completed, later calls keep the existing channels instead of
        // building new ones.
        if (channelsReady) {
            return true;
        }

        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        // The channel names must match the names used on the Dart side, or calls and messages will
        // not reach each other.
        methodChannel = new MethodChannel(
                dartExecutor, "in.mellavo.flutter.method");

        // StringCodec carries each message as a plain string. Callers pass JSON text built with
        // JSONObject.toString().
        messageChannel = new BasicMessageChannel<>(
                dartExecutor, "in.mellavo.flutter.message", StringCodec.INSTANCE);


        // Dart's readiness signal itself arrives through this handler, so the handler must be
        // installed before the handshake can set channelsReady.
        methodChannel.setMethodCallHandler(
                (call, result) -> {
                    onMethodCall(call, result);
                }
        );

        return true;
    }

    public static boolean isChannelsInitialized() {
        return channelsReady;
    }

    /**
     * Cases answer with success, or with an error whose code is Exception and whose message is the
     * caught exception's message. Names unknown both here and to ExtraMethodHandler get
     * notImplemented.
     */
    private static void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Log.i("FlutterBridge", "On method call triggered:" + method);
        switch (method) {
            case "updateNameEmail":
                String name = call.argument("name");
                String email = call.argument("email");

                // User updates are wrapped so that a thrown exception reaches Dart as an error
                // reply rather than escaping the handler.
                try {
                    User.get().updateNameEmail(name, email);
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            case "acceptPrivacyPolicy":
                try {
                    User.get().acceptPrivacyPolicy();
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            case "updateChosenCountry":
                String country = call.argument("cc");

                try {
                    User.get().updateChosenCountry(country);
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            case "psutil":
                // Module calls such as psutil, mediation, facebook and gameSpecific pass the whole
                // MethodCall on and reply with the module's answer unchanged.
                String response = PSUtil.handleDartCall(call);
                Log.i("FlutterBridge", "Handling dart call for psutil:" + response);
                result.success(response);
                break;
            case "PSNotifPermAndroid":
                String psNotifPermResponse = PSNotifPermAndroid.handleDartCall(call);
                Log.d("FlutterBridge", "Handling dart call for PSNotifPermAndroid:" + psNotifPermResponse);
                result.success(psNotifPermResponse);
                break;
            case "mediation":
                boolean mopubResponse = Mediation.mediation.handleDartCall(call);
                Log.i("FlutterBridge", "Handling dart call for mopub:" + mopubResponse);
                result.success(mopubResponse);
                break;
            case "facebook":
                boolean fbResponse = FacebookWrapper.handleDartCall(call);
                Log.i("FlutterBridge", "Handling dart call for facebook:" + fbResponse);
                result.success(fbResponse);
                break;
            case "showNativeToast":
                String toastMsg = call.argument("msg");
                PSUtil.showMessage(toastMsg);
                result.success(null);
                break;
            case "gameSpecific":
                String gameSpecificResponse = GameSpecific.handleDartCall(call);
                Log.i("FlutterBridge", "Handling dart call for gameSpecific:" + gameSpecificResponse);
                result.success(gameSpecificResponse);
                break;
            case "experiment":
                String expName = call.argument("name");
                String expRes = Experiment.getChosenVariant(expName);
                Log.i("FlutterBridge", "Handling dart call for experiment variant:" + expRes);
                result.success(expRes);
                break;
            case "initializeCustomView":
                // Opens FlutterViewActivity from the stored activity with an empty pending
                // message.
                FlutterViewActivity.launch(activity, "");
                result.success(null);
                break;
            case "updateAgeRange":
                String cmin = call.argument("cmin");
                String cmax = call.argument("cmax");
                try {
                    User.get().updateAgeRange(cmin, cmax);
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            case "sendTrackingFlutter":
                String key = call.argument("k");
                String event = call.argument("p");
                String rev = call.argument("c");
                String extraData = call.argument("o");
                String fbToken = call.argument("f");
                String trGID = call.argument("g");
                String pid = call.argument("s");
                String cc = call.argument("co");
                String ch = call.argument("app");
                // Missing tracking fields get defaults before Track.trackCounter runs: a null s or
                // app becomes an empty string, and a null or empty co becomes "1".
                if (pid == null)
                    pid = "";
                if (cc == null || cc.equals("")) {
                    cc = "1";
                }
                if (ch == null)
                    ch = "";
                try {
                    Track.trackCounter(key, event, rev, extraData, fbToken, trGID, pid, cc, ch);
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            // The mini-game names share one handler, which receives the call with its method name
            // intact and decides the reply.
            case "PSContent":
            case "WordSearch":
            case "LetterHunt":
            case "Boggle":
            case "LetterRush":
                result.success(PSMiniGames.handleDartCall(call));
                break;
            // Dart sends this once its side is listening. sendConfig then opens the gate and
            // starts draining messages that were queued before now.
            case "dartChannelInitialized":
                sendConfig();
                break;
            case "data_privacy":
                try {
                    // The arguments are passed on in their string form, whatever type Dart sent.
                    PSPrivacy.sendDataPrivacyStatesToGame(call.arguments.toString());
                    result.success(1);
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }
                break;
            case "getBatteryLevel":
                int level = PSUtil.getBatteryLevel();

                // PSUtil.getBatteryLevel returns -1 when the level cannot be read, and Dart
                // gets an error instead of a number.
                if (level != -1) {
                    result.success(level);
                } else {
                    result.error("UNAVAILABLE", "Battery level not available.", null);
                }
                break;
            case "logFlutterException":
                // Analytics gets the raw stack text first. The code below then tries to give the
                // Java exception a single frame taken from the Dart trace.
                String message = call.argument("e");
                String stack = call.argument("s");
                Analytics.sendReport(stack);
                Exception e = new Exception(message);
                try {
                    if (stack.length() > 0) {
                        String traceLine = stack.split("\n")[0];

                        String[] traceElements = traceLine.replace("#0", "").replace(" ", "").split("[\\(\\)\\:]+");

                        if (traceElements.length >= 4) {
                            String className = traceElements[0].split("\\.")[0];
                            String funcName = traceElements[0].split("\\.")[1];
                            String fileName = traceElements[2];
                            int lineNum = Integer.parseInt(traceElements[3]);

                            StackTraceElement traceE = new StackTraceElement(className, funcName, fileName, lineNum);

                            e.setStackTrace(new StackTraceElement[]{traceE});
                        }
                    }
                } catch (Exception nestedException) { // the data did not match the format of the stack
                }
                // The exception is logged whether or not the frame was parsed. A null stack or a
                // name without a dot lands in the catch above, and the exception keeps the trace
                // from its creation here.
                Analytics.logException(e);
                result.success(1);
                break;
            case "audioAds":
                // Uses the AudioAdsBridge singleton and replies with its boolean answer.
                AudioAdsBridge audioAdsBridge = AudioAdsBridge.getInstance();
                boolean audioResponse = audioAdsBridge.handleDartCall(call);
                result.success(audioResponse);
                break;
            case "PSXpromoAds":
                PSXpromoAds.handleDartCall(call);
                // These cases reply 1 once the call returns, whatever PSXpromoAds did.
                result.success(1);
                break;
            case "initialisePSXpromoAds":
                PSXpromoAds.initialisePSXpromoAds(call.arguments.toString());
                result.success(1);
                break;
            case "setEligibleForPSXpromoAdsVariables":
                PSXpromoAds.setEligibleForPSXpromoAdsVariables(call.arguments.toString());
                result.success(1);
                break;
            default:
                // Handle gettingSharedData, shareDataBetweenGames, launchAnotherApp,
                // launchUrl, updateQuestNotifs, areAnyOfTheAppsAvailable, getInstalledApps,
                // xPromoDTIS, onPspnModuleInteracted via ExtraMethodHandler
                if (!ExtraMethodHandler.handle(call, result)) {
                    result.notImplemented();
                }
        }
    }

    /**
     * This is called through activity.runOnUiThread, because Flutter channels are used from the
     * platform thread.
     */
    private static void sendToDart(String text) {
        messageChannel.send(text);
    }

    /**
     * Sends queued messages one at a time on a CountDownTimer rather than all at once. The time
     * allows one second per message plus five seconds. With 3 queued, the timer runs 8000 ms with
     * 200 ms ticks, so the three messages go out on early ticks and the later ticks find the
     * iterator empty.
     */
    private static void flushQueue() {
        if (queuedMessages != null && queuedMessages.size() > 0) {
            long estTime = ((queuedMessages.size()) + 5) * 1000;

            Iterator<QueuedMessage> iterator = queuedMessages.iterator();
            new CountDownTimer(estTime, 200) {
                // The first onTick call sends nothing, so sending starts one interval later.
                private boolean primed = false;

                private void processNext() {
                    try {
                        if (iterator.hasNext()) { //there is one
                            QueuedMessage message = iterator.next();
                            Log.i("FlutterBridge", "Processing Critical Queue params=" + message.text);
                            // Goes through the two-argument form, which now finds channelsReady
                            // true. Immediate messages therefore launch FlutterViewActivity, and
                            // the others go over the message channel.
                            sendDataToFlutterModule(message.text, message.immediate);

                            // A message is removed only after the send returns without an
                            // exception, so a message that throws is kept in the list.
                            iterator.remove();
                        }
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }

                @Override
                public void onTick(long l) {
                    if (primed) {
                        processNext();
                    }
                    primed = true;
                }

                @Override
                public void onFinish() {
                    // onFinish sends one more message, which matters only if messages are still
                    // left after the last tick.
                    processNext();
                }
            }.start();
        }
    }

    public static void sendDataToFlutterModule(String data, boolean immediate) {
        // The session flag is cleared before the readiness check, so it is cleared even when the
        // message is then dropped.
        if (clearSessionOnCritical && immediate)
            sessionOpen = false;

        // Messages sent before the channels are ready are dropped, not queued. Callers that must
        // not lose a message use the three-argument form with forceQueue set.
        if (!channelsReady) {
            Log.i("FlutterBridge", "Channels not yet initialized. Message not sent. Message=" + data);
            return;
        }

        // Immediate messages open FlutterViewActivity with the text as its pending message. Other
        // messages go over the message channel on the UI thread.
        if (immediate) {
            FlutterViewActivity.launch(activity, data);
        } else {
            activity.runOnUiThread(() -> {
                sendToDart(data);
            });
        }
    }

    //queues the message when forceQueue is set and the channels are not ready, sends it otherwise
    public static void sendDataToFlutterModule(String data, boolean immediate, boolean forceQueue) {
        if (clearSessionOnCritical && immediate)
            sessionOpen = false;

        // A message is queued only when forceQueue is set and the channels are not ready. In every
        // other case it goes straight to the two-argument form, which may drop it.
        if (forceQueue && !channelsReady) {
            // The session flag was already cleared above, and it is cleared again when flushQueue
            // later sends it.
            queueMessage(data, immediate, false);
        } else {
            sendDataToFlutterModule(data, immediate);
        }
    }

    /**
     * As the three-argument form, with clearSession standing for clearSessionOnCritical for this
     * one message.
     */
    public static void sendDataToFlutterModule(String data, boolean immediate, boolean forceQueue, boolean clearSession) {
        // Example: with clearSessionOnCritical true, calling with clearSession false sends an
        // immediate message without clearing sessionOpen, then restores true for later sends.
        boolean previous = clearSessionOnCritical;
        clearSessionOnCritical = clearSession;
        sendDataToFlutterModule(data, immediate, forceQueue);
        clearSessionOnCritical = previous;
    }

    public static void setFlutterBannerPositionTop(boolean top) {
        flutterBannerPositionTop = top;
    }

    /**
     * With priority the message goes to index 0 and is sent before everything queued earlier.
     * sendConfig uses this for the config message, while sendDataToFlutterModule always appends.
     */
    private static void queueMessage(String data, boolean immediate, boolean priority) {
        QueuedMessage queuedMessage = new QueuedMessage(data, immediate);

        if (queuedMessages == null) {
            queuedMessages = new ArrayList<>();
        }
        if (priority) {
            queuedMessages.add(0, queuedMessage);
        } else {
            queuedMessages.add(queuedMessage);
        }
    }

    /**
     * This event uses the two-argument send, so it is dropped while the channels are not ready. A
     * failing put is ignored, and the fields already added are still sent.
     */
    public static void sendRouteEvent(String route, String action) {
        JSONObject retJO = new JSONObject();
        try {
            retJO.put("route", route);
            retJO.put("action", action);
            retJO.put("appActive", PSUtil.isOnAnyAppActivity());
        } catch (Exception ignore) {
        }

        sendDataToFlutterModule(retJO.toString(), false);
    }

    /**
     * Builds the same JSON as sendRouteEvent but sends it with forceQueue, so it waits in the
     * queue until the handshake instead of being dropped.
     */
    public static void sendStateToFlutterModule(String route, String action) {
        JSONObject retJO = new JSONObject();
        try {
            retJO.put("route", route);
            retJO.put("action", action);
            retJO.put("appActive", PSUtil.isOnAnyAppActivity());
        } catch (Exception ignore) {
        }

        sendDataToFlutterModule(retJO.toString(), false, true);
    }

    /**
     * This is the only place that sets the engine and builds the channels, so it must run before
     * any Dart traffic. Calling it again replaces the activity and engine, but the channels are
     * rebuilt only while channelsReady is false.
     */
    public static void setActivity(Activity act, FlutterEngine engine) {
        Log.i("FlutterBridge", "flutter - engine is initialized from Java");
        activity = act;
        flutterEngine = engine;
        initChannels();
    }

    /**
     * Sets the gate directly without sendConfig, so this call neither queues a config message nor
     * flushes the queue.
     */
    public static void setChannelsInitialized(boolean state) {
        channelsReady = state;
    }


    private static void sendConfig() {
        // The gate opens before the config is queued and flushed, so the sends made by flushQueue
        // pass the readiness check.
        channelsReady = true;
// send the config when the game is not a Flutter game
        if (!GameSpecific.getIsFlutterGame()) {
            // Concatenating with "" turns each value into a string, and a null value into the text
            // null.
            JSONObject config = new JSONObject();
            try {
                User userInfo = User.get();

                config.put("route", "config");
                config.put("g", "22");
                config.put("c", "0");
                config.put("pi", "" + userInfo.getRefId());
                config.put("email", "" + userInfo.getEmail());
                config.put("createdAt", "" + userInfo.getCreated());
                config.put("tr", "" + userInfo.getTrackingRefId());
                // send group id to dart
                config.put("gi", "" + userInfo.getGameUserInfoHash());
            } catch (Exception ignore) {
            }

            // Queued at the front so Dart receives the config before any message that waited for
            // the handshake.
            queueMessage(config.toString(), false, true);
        }

        flushQueue();
    }

    /**
     * Holds one outgoing message and whether it takes the immediate, activity-launching path when
     * flushQueue sends it.
     */
    public static class QueuedMessage {
        public String text;
        public boolean immediate;

        QueuedMessage(String msg, Boolean immed) {
            text = msg;
            immediate = immed;
        }
    }
}
